package app.maps.remote;

import android.graphics.Bitmap;
import android.os.IInterface;
import android.os.RemoteException;

import handle.RemoteHandle;

/**
 * Calls may cross processes, so every method can throw RemoteException.
 */
public interface BitmapDescriptorFactoryDelegate extends IInterface {

    RemoteHandle createZoomDescriptor (float zoom)  throws RemoteException;
    RemoteHandle createBitmapDescriptor (Bitmap bitmap)  throws RemoteException;
    RemoteHandle createDefaultDescriptor() throws RemoteException;
}
