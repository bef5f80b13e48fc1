/*
 * Binder interface to the location manager service: mock mode, request info, instance config and a
 * per-package last location. Each call can fail with RemoteException.
 */
package app.location;

import android.location.Location;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.internal.location.zzbf;
import com.google.android.gms.internal.location.zzo;

public abstract interface LocationManagerService extends IInterface
{
	void setMockMode(boolean enabled) throws RemoteException;

	void setLocationRequestInfo(zzbf locationRequestInfo)
		throws RemoteException;

	Location getLastLocation(String packageName) throws RemoteException;

	void setInstanceConfig(zzo instanceConfig) throws RemoteException;
}
