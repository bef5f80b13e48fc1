/*
 * Defines the Binder calling contract for a remote in-app billing service and the client side that
 * marshals calls to it. Stub.asInterface turns an IBinder into an InAppBillingService: the local
 * object itself when one is found for the descriptor, otherwise a Proxy. Each Proxy method takes
 * two pooled Parcels, writes the interface token and its arguments, sends them with its own
 * transaction code, then reads any remote exception and the result, and recycles both parcels.
 * When transact returns false and Proxy.sDefaultImpl holds an implementation, the call is handed
 * to it instead.
 */
package billing2;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface InAppBillingService extends IInterface {
    int consumePurchase(int i, String str, String str2) throws RemoteException;

    /**
     * The three Bundle-returning calls yield null when the reply's presence flag is 0.
     */
    Bundle getBuyIntent(int i, String str, String str2, String str3, String str4) throws RemoteException;

    Bundle getPurchases(int i, String str, String str2, String str3) throws RemoteException;

    Bundle getSkuDetails(int i, String str, String str2, Bundle bundle) throws RemoteException;

    int isBillingSupported(int i, String str, String str2) throws RemoteException;

    /**
     * Abstract server-side base: as a Binder it can be passed out as the IBinder, and its static
     * helpers choose between direct and proxied access; subclasses supply the five service
     * methods.
     */
    public static abstract class Stub extends Binder implements InAppBillingService {

        /**
         * Client-side marshaller; its only instance state is the remote binder, and each call
         * builds and discards its own parcels.
         */
        private static class Proxy implements InAppBillingService {
            /**
             * Fallback used by every Proxy method when transact returns false; it is static, so
             * all proxies share it, and it is read through Stub.getDefaultImpl.
             */
            public static InAppBillingService sDefaultImpl;
            private IBinder remote;

            Proxy(IBinder iBinder) {
                remote = iBinder;
            }

            @Override
            public int isBillingSupported(int i, String str, String str2) throws RemoteException {
                // Both parcels come from the Parcel pool and go back in the finally block, also
                // when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token goes first because the receiving side reads it before any
                    // argument; the int and strings that follow form the wire format, so their
                    // order must match the reader's exactly.
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(i);
                    data.writeString(str);
                    data.writeString(str2);

                    // Code 1 identifies isBillingSupported and codes 2 to 5 the other calls, so
                    // renumbering any of them changes the protocol. On a false return the default
                    // implementation is used if set; with none set, execution continues to read
                    // the reply.
                    if (!remote.transact(1, data, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().isBillingSupported(i, str, str2);
                        }
                    }
                    // The reply starts with the remote status, so readException must run before
                    // readInt; it rethrows an exception reported by the other side.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    // Recycled in reverse order of obtaining; neither parcel may be used after
                    // this point.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getSkuDetails(int i, String str, String str2, Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(i);
                    data.writeString(str);
                    data.writeString(str2);

                    // Nullable Bundle encoding: a 1 flag followed by the bundle's contents, or a
                    // lone 0 for null; replies are decoded the same way.
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    if (!remote.transact(2, data, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getSkuDetails(i, str, str2, bundle);
                        }
                    }
                    reply.readException();
                    // A nonzero flag means a Bundle follows in the reply; 0 gives the caller null.
                    if (reply.readInt() != 0) {
                        return Bundle.CREATOR.createFromParcel(reply);
                    }
                    return null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getBuyIntent(int i, String str, String str2, String str3, String str4) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(i);
                    data.writeString(str);
                    data.writeString(str2);
                    data.writeString(str3);
                    data.writeString(str4);

                    if (!remote.transact(3, data, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getBuyIntent(i, str, str2, str3, str4);
                        }
                    }
                    reply.readException();
                    if (reply.readInt() != 0) {
                        return Bundle.CREATOR.createFromParcel(reply);
                    }
                    return null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Returns the wrapped binder, so asInterface on a remote proxy's binder builds another
             * Proxy over the same remote object.
             */
            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public Bundle getPurchases(int i, String str, String str2, String str3) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(i);
                    data.writeString(str);
                    data.writeString(str2);
                    data.writeString(str3);

                    // Code 4 is used for getPurchases; its reply is decoded like the other Bundle
                    // calls.
                    if (!remote.transact(4, data, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getPurchases(i, str, str2, str3);
                        }
                    }
                    reply.readException();
                    if (reply.readInt() != 0) {
                        return Bundle.CREATOR.createFromParcel(reply);
                    }
                    return null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int consumePurchase(int i, String str, String str2) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(i);
                    data.writeString(str);
                    data.writeString(str2);

                    // Code 5; like isBillingSupported, the result is a plain int read right after
                    // the status.
                    if (!remote.transact(5, data, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().consumePurchase(i, str, str2);
                        }
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Interface token written at the start of every request and the key given to
         * queryLocalInterface; both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        /**
         * May return null, in which case a failed transact is not redirected.
         */
        public static InAppBillingService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * A null binder gives null; otherwise an in-process implementation is preferred and only
         * then is the binder wrapped.
         */
        public static InAppBillingService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // queryLocalInterface returns an object only for a binder in this process that answers
            // to DESCRIPTOR; such an object is called directly, skipping Parcel marshalling.
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface != null && (queryLocalInterface instanceof InAppBillingService)) {
                return (InAppBillingService) queryLocalInterface;
            }
            // A fresh Proxy is made on each call; nothing is cached here.
            return new Proxy(iBinder);
        }
    }
}
