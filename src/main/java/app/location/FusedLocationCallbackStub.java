/*
 * Binder endpoint for the fused location provider callback descriptor. Transaction code 1 reads a
 * zzad from the parcel and passes it to onLocationResult; any other code returns false.
 */
package app.location;

import android.os.Parcel;

import com.google.android.gms.internal.location.zzad;

public abstract class FusedLocationCallbackStub extends BinderStub implements FusedLocationCallback
{
	public FusedLocationCallbackStub()
	{
		super("com.google.android.gms.location.internal.IFusedLocationProviderCallback");
	}

	@Override
	protected final boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags)
	{
		switch (code)
		{
		case 1:
			this.onLocationResult(ParcelReader.readParcelable(data, zzad.CREATOR));
			return true;
		}

		return false;
	}
}
