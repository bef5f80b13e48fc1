/*
 * Base for a local tile provider; asInterface() gives null for null, the local object when
 * queryLocalInterface finds a TileProviderDelegate, and otherwise a TileProviderProxy around the
 * binder.
 */
package app.maps.remote;

import android.os.IBinder;
import android.os.IInterface;

public abstract class TileProviderStub extends BinderStub implements TileProviderDelegate {
    protected TileProviderStub() {
        super((String) null);
    }

    public static TileProviderDelegate asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        IInterface iInterface = obj.queryLocalInterface("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
        if (iInterface instanceof TileProviderDelegate) {
            return (TileProviderDelegate) iInterface;
        }
        return new TileProviderProxy(obj);
    }
}
