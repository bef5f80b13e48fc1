/*
 * Base for the in-process side of a binder interface. It registers itself as the local interface
 * for its descriptor and routes incoming transactions to dispatchTransaction(), which subclasses
 * override to decode each call code.
 */
package app.maps.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderStub extends Binder implements IInterface {

    protected BinderStub(String descriptor) {
        this.attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        boolean processed;

        // 16777215 equals IBinder.LAST_CALL_TRANSACTION; higher system codes such as
        // INTERFACE_TRANSACTION go to Binder first.
        if (code <= 16777215) {
            // Codes in the user range are checked against the interface descriptor
            processed = false;
            data.enforceInterface(this.getInterfaceDescriptor());
        } else {
            processed = super.onTransact(code, data, reply, flags);
        }

        if (processed) {
            return true;
        }
        return dispatchTransaction(code, data, reply, flags);
    }

    protected boolean dispatchTransaction(int code, Parcel request, Parcel reply, int flags) {
        // The base version throws, so every subclass must override it.
        throw null;
    }
}
