/*
 * Receives location callbacks over a binder. dispatchTransact reads the parcelable argument for
 * each transaction code and calls the matching listener method. Subclasses implement those
 * listener methods.
 */
package app.location2;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

import app.location.BinderStub;
import app.location.ParcelReader;

public abstract class LocationCallbackStub
          extends
             BinderStub
          implements
             LocationCallbackListener
{
    /**
     * Returns the local listener when the binder is in this process, a proxy when it is remote,
     * and null for a null binder.
     */
    public static LocationCallbackListener asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.location.ILocationCallback");
        if (iInterface instanceof LocationCallbackListener) {
            return (LocationCallbackListener) iInterface;
        }
        return new LocationCallbackProxy(binder);
    }

    @Override
    protected final boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags) {
        // Code 1 carries a LocationResult and code 2 a LocationAvailability. Any other code
        // returns false, reporting the transaction as not handled.
        switch (code) {
            default: {
                return false;
            }
            case 1: {
                onLocationResult(ParcelReader.readParcelable(data, LocationResult.CREATOR));
                return true;
            }
            case 2: {
                onLocationAvailability(ParcelReader.readParcelable(data, LocationAvailability.CREATOR));
                return true;
            }
        }
    }

    protected LocationCallbackStub() {
        super(null);
    }
}
