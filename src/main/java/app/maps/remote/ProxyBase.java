/*
 * Shared plumbing for binder proxies. It holds the remote binder and interface descriptor, starts
 * each request parcel with the descriptor token and sends synchronous transactions, surfacing any
 * exception the remote side wrote into the reply.
 */
package app.maps.remote;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class ProxyBase implements IInterface {

    private final IBinder binder;
    private final String descriptor;

    protected ProxyBase(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return this.binder;
    }

    protected final Parcel obtainRequestParcel() {
        Parcel request = Parcel.obtain();
        // The receiving onTransact checks this token with enforceInterface before reading
        // arguments.
        request.writeInterfaceToken(this.descriptor);
        return request;
    }

    /**
     * Flag 0 makes the call synchronous, and readException rethrows an exception the remote side
     * wrote. The request is always recycled here, while the returned reply belongs to the caller,
     * who must recycle it.
     */
    protected final Parcel transactForReply(int code, Parcel request) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.binder.transact(code, request, reply, 0);
            reply.readException();
        } catch (RuntimeException | RemoteException ex) {
            // On a RuntimeException or RemoteException the reply is recycled before rethrowing,
            // because the caller never receives it.
            reply.recycle();
            throw ex;
        } finally {
            request.recycle();
        }

        return reply;
    }

    protected final void transactVoid(int code, Parcel request) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.binder.transact(code, request, reply, 0);
            reply.readException();
        } finally {
            request.recycle();
            reply.recycle();
        }
    }
}
