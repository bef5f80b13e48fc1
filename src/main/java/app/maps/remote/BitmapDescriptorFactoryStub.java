/*
 * Base for a local bitmap descriptor factory. asInterface() returns null for a null binder, the
 * local object when queryLocalInterface finds one implementing the delegate, and otherwise a new
 * BitmapDescriptorFactoryProxy that forwards calls over binder.
 */
package app.maps.remote;

import android.os.IBinder;
import android.os.IInterface;

public abstract class BitmapDescriptorFactoryStub  extends BinderStub implements BitmapDescriptorFactoryDelegate {

    protected BitmapDescriptorFactoryStub() {
        super((String) null);
    }

    public static BitmapDescriptorFactoryDelegate asInterface(IBinder obj) {
        if (obj == null){
            return null;
        }

        IInterface iInterface = obj.queryLocalInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
        if (iInterface instanceof BitmapDescriptorFactoryDelegate){
            return (BitmapDescriptorFactoryDelegate) iInterface;
        }

        return new BitmapDescriptorFactoryProxy( obj);
    }
}
