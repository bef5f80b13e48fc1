/*
 * Client side of the bitmap descriptor factory. Each method writes its arguments after the
 * interface token and makes a synchronous binder call with a fixed code through ProxyBase. It then
 * reads back a strong binder, wraps it as an IObjectWrapper and recycles the reply it was handed.
 */
package app.maps.remote;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public final class BitmapDescriptorFactoryProxy extends ProxyBase implements BitmapDescriptorFactoryDelegate {
    BitmapDescriptorFactoryProxy(IBinder binder) {
        super(binder, "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
    }

    @Override
    public final IObjectWrapper createZoomDescriptor(float zoom)
            throws RemoteException {
        Parcel requestData = obtainRequestParcel();
        requestData.writeFloat(zoom);

        // Code 5 is the zoom call; every code here must match the code the remote side dispatches
        // on.
        Parcel reply = transactForReply(5, requestData);

        // asInterface gives null when the reply carries a null binder.
        IObjectWrapper  result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final IObjectWrapper createBitmapDescriptor(Bitmap bitmap)
            throws RemoteException {
        Parcel requestData = obtainRequestParcel();
        ParcelUtils.writeBitmap(requestData, bitmap);

        Parcel reply = transactForReply(6, requestData);

        IObjectWrapper result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final IObjectWrapper createDefaultDescriptor()
            throws RemoteException {
        Parcel reply = transactForReply(4, obtainRequestParcel());

        IObjectWrapper  result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }
}
