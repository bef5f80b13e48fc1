/*
 * Client-side wrapper for a remote binder, tagged with the orientation listener descriptor, the
 * same key the stub passes to queryLocalInterface.
 */
package app.location2;

import android.os.IBinder;

import app.location.ServiceProxy;

public final class DeviceOrientationListenerProxy
           extends
              ServiceProxy
           implements 
              DeviceOrientationListener
{
    DeviceOrientationListenerProxy(IBinder binder) {
        super(binder, "com.google.android.gms.location.IDeviceOrientationListener");
    }
}
