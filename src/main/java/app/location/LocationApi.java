/*
 * Location calls that take a v2.f_2 client. a hands a GetLastLocationOp, which removes updates for
 * the listener, to apiClient.h, and c does the same with a RequestLocationUpdatesOp. b asks the
 * LocationClient directly for its last location.
 */
package app.location;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;

public final class LocationApi implements p3.a_2
{
	@Override
	public final v2.g_2<Status> a(v2.f_2 apiClient, p3.d_2 listener)
	{
		return apiClient.h(new GetLastLocationOp(this, apiClient, listener));
	}

	@Override
	public final Location b(v2.f_2 apiClient)
	{
		LocationClient client = p3.e_2.a(apiClient);
		Location lastLocation = null;
		// Any exception here, including RemoteException, yields null instead of propagating.
		try
		{
			lastLocation = client.getLastLocation();
		}
		catch (Exception e)
		{
			// no location available
		}
		return lastLocation;
	}

	@Override
	public final v2.g_2<Status> c(v2.f_2 apiClient, LocationRequest request, p3.d_2 listener)
	{
		x2.j_2.l(Looper.myLooper(), "Calling thread must be a prepared Looper thread.");
		return apiClient.h(new RequestLocationUpdatesOp(this, apiClient, request, listener));
	}
}
