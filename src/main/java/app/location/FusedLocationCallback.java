/*
 * Binder interface whose one method receives a zzad location result.
 */
package app.location;

import android.os.IInterface;

import com.google.android.gms.internal.location.zzad;

public interface FusedLocationCallback extends IInterface
{
	void onLocationResult(zzad location);
}
