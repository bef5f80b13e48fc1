/*
 * Binder interface with a single callback for each new Location.
 */
package app.location2;

import android.location.Location;
import android.os.IInterface;

public interface LocationChangeCallback
           extends
              IInterface
{
    void onLocationChanged(Location location);
}
