/*
 * Base for in-process orientation listeners. asInterface turns a binder into a listener: it
 * returns the local object when the binder lives in this process and wraps it in a proxy
 * otherwise.
 */
package app.location2;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import app.location.BinderStub;

public class DeviceOrientationListenerStub
          extends
             BinderStub
          implements
             DeviceOrientationListener
{
    public static DeviceOrientationListener asInterface(IBinder iBinder) {
        if (iBinder != null) {
            // This descriptor must match the one the proxy is given.
            IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.location.IDeviceOrientationListener");
            if (iInterface instanceof DeviceOrientationListener) {
                return (DeviceOrientationListener) iInterface;
            }
            return new DeviceOrientationListenerProxy(iBinder);
        }
        // A null binder gives null rather than a proxy.
        return null;
    }

    @Override
    protected final boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags) {
        throw new NoSuchMethodError();
    }

    protected DeviceOrientationListenerStub() {
        super(null);
    }
}
