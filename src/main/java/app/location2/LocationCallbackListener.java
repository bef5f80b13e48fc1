/*
 * Binder interface for receiving location results and availability changes; LocationCallbackStub
 * routes incoming transactions to these two methods.
 */
package app.location2;

import android.os.IInterface;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

public interface LocationCallbackListener
           extends
              IInterface
{
    void onLocationAvailability(LocationAvailability locationAvailability);

    void onLocationResult(LocationResult locationResult);
}
