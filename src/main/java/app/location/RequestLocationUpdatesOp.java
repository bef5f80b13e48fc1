/*
 * Queued operation that, when run, registers location updates on a LocationClient for the stored
 * request and listener. The status is reported through a LocationStatusCallback wrapping this op.
 */
package app.location;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.ListenerHolders;
import com.google.android.gms.location.LocationRequest;

final class RequestLocationUpdatesOp extends StatusResultAdapter
{
	private final LocationRequest request;
	private final p3.d_2 callback;

	RequestLocationUpdatesOp(LocationApi api, v2.f_2 apiClient, LocationRequest request, p3.d_2 callback)
	{
		super(apiClient);
		this.request = request;
		this.callback = callback;
	}

	@Override
	protected final void r(v2.a_2.b_2 anyClient)
		throws RemoteException
	{
		LocationClient client = (LocationClient) anyClient;
		// This local callback shadows the field. The field, reached as this.callback, is the
		// listener placed in the holder.
		LocationStatusCallback callback = new LocationStatusCallback(this);
		client.requestLocationUpdates(request, ListenerHolders.createListenerHolder(this.callback, FileLocation.getLooper(), p3.d_2.class.getSimpleName()), callback);
	}
}
