/*
 * Client-side proxy for the location manager service. Each method starts a parcel with the
 * interface token, writes its argument and sends it under a fixed transaction code. That code
 * selects the remote method, so it must stay in step with the service's numbering.
 */
package app.location;

import android.location.Location;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.location.zzbf;
import com.google.android.gms.internal.location.zzo;

public final class LocationManagerServiceProxy extends ServiceProxy implements LocationManagerService
{
	LocationManagerServiceProxy(IBinder binder)
	{
		super(binder, "com.google.android.gms.location.internal.IGoogleLocationManagerService");
	}

	@Override
	public final void setMockMode(boolean enabled) throws RemoteException
	{
		Parcel data = createRequestParcel();
		ParcelReader.writeBoolean(data, enabled);
		transact(12, data);
	}

	@Override
	public final void setLocationRequestInfo(zzbf locationRequestInfo) throws RemoteException
	{
		Parcel data = createRequestParcel();
		ParcelReader.writeParcelable(data, locationRequestInfo);
		transact(59, data);
	}

	@Override
	public final Location getLastLocation(String packageName) throws RemoteException
	{
		Parcel data = createRequestParcel();
		data.writeString(packageName);
		// Only this call reads a reply. The proxy owns that reply and recycles it after reading
		// the Location, while transactForReply already recycled the request parcel.
		Parcel reply = transactForReply(21, data);
		Location location = ParcelReader.readParcelable(reply, Location.CREATOR);
		reply.recycle();

		return location;
	}

	@Override
	public final void setInstanceConfig(zzo instanceConfig) throws RemoteException
	{
		Parcel data = createRequestParcel();
		ParcelReader.writeParcelable(data, instanceConfig);
		transact(75, data);
	}
}
