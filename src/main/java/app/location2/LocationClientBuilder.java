/*
 * Builds the LocationClient that GoogleApiClient creates for the location API. It passes the
 * context, looper, settings and both connection callbacks through and ignores the options object.
 */
package app.location2;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import app.location.LocationClient;
import com.google.android.gms.common.internal.ClientSettings;

final class LocationClientBuilder extends Api.AbstractClientBuilder
{
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Object options, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
        // The name "locationServices" is handed to the client unchanged.
        return new LocationClient(context, looper, connectionCallbacks, failedListener, "locationServices", settings);
    }
}
