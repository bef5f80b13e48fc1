/*
 * Marker calls available over binder: show or hide the info window, read id, title and z-index,
 * and compare with another marker.
 */
package app.maps.remote;

import android.os.IInterface;
import android.os.RemoteException;

public interface MarkerDelegate extends IInterface {
    void hideInfoWindow() throws RemoteException;

    void showInfoWindow() throws RemoteException;

    String getId() throws RemoteException;

    String getTitle() throws RemoteException;

    boolean isSameMarker(MarkerDelegate p0) throws RemoteException;

    int getZIndex() throws RemoteException;
}
