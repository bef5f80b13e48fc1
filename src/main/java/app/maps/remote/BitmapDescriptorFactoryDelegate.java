/*
 * Calls a remote bitmap descriptor factory offers: each one creates a descriptor from a zoom
 * value, a bitmap or defaults and returns it as an IObjectWrapper handle.
 */
package app.maps.remote;

import android.graphics.Bitmap;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface BitmapDescriptorFactoryDelegate extends IInterface {

    IObjectWrapper createZoomDescriptor (float zoom)  throws RemoteException;
    IObjectWrapper createBitmapDescriptor (Bitmap bitmap)  throws RemoteException;
    IObjectWrapper createDefaultDescriptor() throws RemoteException;
}
