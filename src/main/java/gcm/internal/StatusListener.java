package gcm.internal;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Represents a listener of status results.
 *
 */
public interface StatusListener extends IInterface {
  /**
   * Reports a status.
   * @param status the status.
   */
	void onStatus(int status) throws RemoteException;
}
