/*
 * Queued operation that, when run, removes location updates for its stored listener. The updates
 * are keyed by that listener and the simple name of p3.d_2, and the status is reported through a
 * LocationStatusCallback wrapping this op.
 */
package app.location;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.ListenerHolders;

final class GetLastLocationOp extends StatusResultAdapter
{
	private final p3.d_2 callback;

	GetLastLocationOp(LocationApi api, v2.f_2 apiClient, p3.d_2 listener)
	{
		super(apiClient);
		this.callback = listener;
	}

	@Override
	protected final void r(v2.a_2.b_2 client)
		throws RemoteException
	{
		((LocationClient) client).removeLocationUpdates(ListenerHolders.createListenerKey(callback, p3.d_2.class.getSimpleName()), new LocationStatusCallback(this));
	}
}
