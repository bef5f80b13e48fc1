/*
 * Client side of a marker. Each method sends the interface token plus any argument under a fixed
 * transaction code: 11 and 12 show and hide the info window, 6 reads the title, 8 the id, 16 runs
 * the same-marker test and 17 reads the z-index. Void calls use transactVoid(), which recycles
 * both parcels; value calls read the reply from transactForReply() and recycle it themselves.
 */
package app.maps.remote;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class MarkerProxy extends ProxyBase implements MarkerDelegate {
    MarkerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.model.internal.IMarkerDelegate");
    }

    @Override
    public final void hideInfoWindow() throws RemoteException {
        // No reply data is read, but transactVoid still rethrows any exception the remote side
        // reports.
        transactVoid(12, obtainRequestParcel());
    }

    @Override
    public final String getTitle() throws RemoteException {
        Parcel reply = transactForReply(6, obtainRequestParcel());

        String result = reply.readString();
        reply.recycle();
        return result;
    }

    @Override
    public final int getZIndex() throws RemoteException {
        Parcel reply = transactForReply(17, obtainRequestParcel());

        int result = reply.readInt();
        reply.recycle();
        return result;
    }

    @Override
    public final boolean isSameMarker(MarkerDelegate marker) throws RemoteException {
        Parcel requestData = obtainRequestParcel();
        ParcelUtils.writeMarker(requestData, marker);

        final Parcel reply = transactForReply(16, requestData);

        boolean result = ParcelUtils.readBoolean(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final void showInfoWindow() throws RemoteException {
        transactVoid(11, obtainRequestParcel());
    }

    @Override
    public final String getId() throws RemoteException {
        Parcel reply = transactForReply(8, obtainRequestParcel());

        String result = reply.readString();
        reply.recycle();
        return result;
    }
}
