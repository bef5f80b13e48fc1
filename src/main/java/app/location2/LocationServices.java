/*
 * Entry point to the location API. It defines the Api token and client key used with
 * GoogleApiClient, along with static, deprecated instances of the fused location, geofencing and
 * settings APIs. getLocationClient fetches the LocationClient that LocationClientBuilder built for
 * a GoogleApiClient.
 */
package app.location2;

import com.google.android.gms.common.api.internal.b_2;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import app.location.FusedLocationApiImpl;
import app.location.LocationApi;
import app.location.LocationClient;
import app.location.LocationSettingsApiImpl;
import app.drawing.Preconditions;

public class LocationServices
{

	/**
	 * Base for asynchronous location calls; each one is created against API and the
	 * GoogleApiClient that runs it.
	 */
	public static abstract class LocationOperation<R extends Result>
			extends
			b_2<R, LocationClient>
	{
		public LocationOperation(GoogleApiClient googleApiClient)
		{
			super(API, googleApiClient);
		}
	}

	/**
	 * getLocationClient looks the client up with this same key instance that is given to API.
	 */
	private static final Api.ClientKey<LocationClient> CLIENT_KEY = new Api.ClientKey<LocationClient>();
	private static final Api.AbstractClientBuilder<LocationClient, Object> CLIENT_BUILDER =
			new LocationClientBuilder();
	/**
	 * Pairs the builder with the key, so the client created by LocationClientBuilder is later
	 * found under CLIENT_KEY.
	 */
	public static final Api<Object> API = new Api<Object>(
			"LocationServices.API", CLIENT_BUILDER, CLIENT_KEY);

	@Deprecated
	public static final FusedLocationApi FusedLocationApi =
			new LocationApi();

	@Deprecated
	public static final GeofencingApi GeofencingApi =
			new FusedLocationApiImpl();

	@Deprecated
	public static final Session SettingsApi = new LocationSettingsApiImpl();

	/**
	 * Returns the {@link LocationClient} instance that was configured on the
	 * given {@link GoogleApiClient} for {@link #API}.
	 */
	public static LocationClient getLocationClient(
			GoogleApiClient googleApiClient)
	{
		// Stops with its message on a null GoogleApiClient.
		Preconditions.checkArgument(googleApiClient != null,
				"GoogleApiClient parameter is required.");
		LocationClient locationClient = googleApiClient
				.getClient(CLIENT_KEY);
		// Stops with its message when the GoogleApiClient holds no LocationClient under
		// CLIENT_KEY.
		Preconditions.checkState(locationClient != null,
				"GoogleApiClient is not configured to use the LocationServices.API Api. " +
						"Pass thisinto GoogleApiClient.Builder#addApi() to use this feature.");
		return locationClient;
	}
}
