/*
 * Declares the location calls made through a connected GoogleApiClient: reading the last known
 * location, and starting or stopping updates to a LocationListener2. Both update calls return a
 * pending status.
 */
package app.location2;

import android.location.Location;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

@Deprecated
public interface FusedLocationApi
{
	public Location getLastLocation(GoogleApiClient googleApiClient);

	public PendingResult<Status> requestLocationUpdates(GoogleApiClient googleApiClient, LocationRequest locationRequest, LocationListener2 locationListener);

	public PendingResult<Status> removeLocationUpdates(GoogleApiClient geoGoogleApiClient, LocationListener2 locationListener2);
}
