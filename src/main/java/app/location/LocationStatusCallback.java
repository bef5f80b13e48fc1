/*
 * Fused location callback that, for each result, forwards result.f() to the wrapped callback's a
 * method. The operations pass themselves in as that callback.
 */
package app.location;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.location.zzad;

final class LocationStatusCallback extends FusedLocationCallbackStub
{
	private final w2.b_2<Status> callback;

	public LocationStatusCallback(w2.b_2<Status> callback)
	{
		this.callback = callback;
	}

	@Override
	public final void onLocationResult(zzad result)
	{
		callback.a(result.f());
	}
}
