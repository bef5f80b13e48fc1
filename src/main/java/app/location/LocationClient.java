/*
 * Location client that owns a helper built from the inherited connection holder and delegates
 * last-location, request and removal calls to it. Request and disconnect synchronize on that
 * helper, so a disconnect cannot interleave with a request registration. getLastLocation and
 * removeLocationUpdates take no lock.
 */
package app.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationRequest;

public final class LocationClient extends LocationServiceClient
{
	private final com.google.android.gms.internal.location.b_2 internalClient;

	public LocationClient(Context context, Looper looper, v2.f_2.b_2 connectionCallbacks, v2.f_2.c_2 failedListener, String clientName, x2.b_2 clientSettings)
	{
		super(context, looper, connectionCallbacks, failedListener, clientName, clientSettings);
		// connectionHolder is assigned in the LocationServiceClient constructor, which has already
		// run, so the helper receives a non-null holder.
		internalClient = new com.google.android.gms.internal.location.b_2(context, connectionHolder);
	}

	@Override
	public final void disconnect()
	{
		synchronized (internalClient)
		{
			// Cleanup runs only while connected. Any failure is logged rather than thrown, so
			// super.disconnect still runs.
			if (isConnected())
			{
				try
				{
					internalClient.b();
					internalClient.g();
				}
				catch (Exception e)
				{
					Log.e("LocationClientImpl", "Client disconnected before listeners could be cleaned up", e);
				}
			}
			super.disconnect();
		}
	}

	public final Location getLastLocation() throws RemoteException
	{
		return internalClient.a();
	}

	public final void removeLocationUpdates(ListenerHolder.ListenerKey<p3.d_2> listenerKey, FusedLocationCallback callback)
		throws RemoteException
	{
		internalClient.d(listenerKey, callback);
	}

	public final void requestLocationUpdates(LocationRequest request, ListenerHolder<p3.d_2> listenerHolder, FusedLocationCallback callback)
		throws RemoteException
	{
		synchronized (internalClient)
		{
			internalClient.e(request, listenerHolder, callback);
		}
	}
}
