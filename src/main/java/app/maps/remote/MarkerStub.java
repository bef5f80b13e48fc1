/*
 * Base for a local marker; asInterface() gives null for null, the local object when
 * queryLocalInterface finds a MarkerDelegate, and otherwise a MarkerProxy over the binder.
 */
package app.maps.remote;

import android.os.IBinder;
import android.os.IInterface;

public abstract class MarkerStub extends BinderStub implements MarkerDelegate {
    protected MarkerStub() {
        super((String) null);
    }

    public static MarkerDelegate asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        IInterface iInterface = obj.queryLocalInterface("com.google.android.gms.maps.model.internal.IMarkerDelegate");
        if (iInterface instanceof MarkerDelegate) {
            return (MarkerDelegate) iInterface;
        }
        return new MarkerProxy(obj);
    }
}
