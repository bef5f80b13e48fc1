/*
 * Callback base with empty handlers, so subclasses override only the result or availability events
 * they need.
 */
package app.location2;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

public class LocationCallback
{
    public void onLocationResult(LocationResult locationResult)
    {
    }

    public void onLocationAvailability(LocationAvailability locationAvailability)
    {
    }
}
