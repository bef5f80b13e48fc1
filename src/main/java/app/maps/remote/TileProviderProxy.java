/*
 * Binds ProxyBase to the tile provider descriptor for calls to a remote tile provider.
 */
package app.maps.remote;

import android.os.IBinder;

public final class TileProviderProxy extends ProxyBase implements TileProviderDelegate {
    TileProviderProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.model.internal.ITileProviderDelegate");
    }
}
