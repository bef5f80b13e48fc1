/*
 * Location listener type that redeclares onLocationChanged from its parent interface.
 */
package app.location2;

import android.location.Location;

public interface LocationListener2 extends com.google.android.gms.location.LocationListener
{
	public void onLocationChanged(Location location);
}
