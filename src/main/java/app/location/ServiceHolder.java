/*
 * Holds a service interface that can be fetched or disconnected.
 */
package app.location;

import android.os.DeadObjectException;
import android.os.IInterface;

public abstract interface ServiceHolder<T extends IInterface>
{
	void disconnect();

	T getService() throws DeadObjectException;
}
