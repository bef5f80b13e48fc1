/*
 * ServiceHolder that delegates to a LocationServiceClient: disconnect calls the client's s method,
 * and getService casts the client's B result to LocationManagerService. That cast throws
 * ClassCastException for any other type.
 */
package app.location;

import android.os.DeadObjectException;

final class ServiceHolderImpl implements ServiceHolder<LocationManagerService> {
	private final LocationServiceClient client;

	ServiceHolderImpl(LocationServiceClient client) {
		this.client = client;
	}

	@Override
	public final void disconnect() {
		this.client.s();
	}

	@Override
	public final LocationManagerService getService() throws DeadObjectException {
		return (LocationManagerService) this.client.B();
	}
}
