/*
 * Wraps a remote binder under the location callback descriptor; LocationCallbackStub.asInterface
 * returns it when the binder is not local.
 */
package app.location2;

import android.os.IBinder;

import app.location.ServiceProxy;

public final class LocationCallbackProxy
           extends
              ServiceProxy
           implements 
              LocationCallbackListener
{
    LocationCallbackProxy(IBinder binder) {
        super(binder, "com.google.android.gms.location.ILocationCallback");
    }
}
