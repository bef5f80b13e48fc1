package app.core2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.screens.ClientAppScreenImpl;
import com.brinetia.mobileclient.screens.MediaAppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import app.definition.FormBridge;
import app.flow.LocationAccuracy;

/** A location capture step: the screen host's location dialog and fetcher, with fixes the test sets. */
@RunWith(RobolectricTestRunner.class)
public class LocationFetcherTest {

    private LocationManager manager;
    private ActivityController<ClientAppScreenImpl> hostScreen;
    private final int[] outcome = {-1};

    /** A location capture step of the running application asks the screen host, on the flow's thread. */
    private void startCapture(boolean gpsOn) {
        MediaAppStart.start();
        hostScreen = Robolectric.buildActivity(ClientAppScreenImpl.class).setup();
        ClientAppScreenImpl host = hostScreen.get();
        manager = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        FormBridge bridge = new FormBridge(() -> { });
        bridge.setTarget(host);
        AppMain.controller.setWireHost(bridge);
        new Thread(() -> outcome[0] = AppMain.controller.fetchLocation(0, LocationAccuracy.Medium_100Meters, true)).start();
        MediaAppStart.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    private void fix(double lat, double lon, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void accurateFixReachesTheLocationCapture() throws Exception {
        startCapture(true);
        fix(10.0, 20.0, 350f);   // too coarse for 100 m: the capture goes on
        fix(48.2082, 16.3738, 12f);
        MediaAppStart.waitFor(() -> outcome[0] != -1);
        assertEquals(0, outcome[0]);
        assertEquals(48.2082, AppMain.controller.location.latitude, 1e-9);
        assertEquals(16.3738, AppMain.controller.location.longitude, 1e-9);
        assertEquals("12.0", AppMain.controller.location.accuracy);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** The app has not been granted location access: the location manager refuses the request. */
    @Implements(LocationManager.class)
    public static class DeniedLocationManager extends ShadowLocationManager {
        @Implementation
        @Override
        protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
            throw new SecurityException("location permission not granted");
        }
    }

    @Test
    @Config(shadows = DeniedLocationManager.class)
    public void deniedLocationAccessEndsTheCaptureWithoutAFix() throws Exception {
        startCapture(true);
        MediaAppStart.waitFor(() -> outcome[0] != -1);
        assertEquals(2, outcome[0]);
    }

    @Test
    public void cancelInTheDialogEndsTheCaptureAsCancelled() throws Exception {
        startCapture(false);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location services are turned off.", shadowOf(shown).getMessage().toString());
        shown.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MediaAppStart.waitFor(() -> outcome[0] != -1);
        assertEquals(3, outcome[0]);
    }

    @Test
    public void dialogTurnedWithTheDeviceStillOffersTheLocationOptions() throws Exception {
        startCapture(false);
        hostScreen.recreate();   // the device is turned while the dialog shows
        shadowOf(Looper.getMainLooper()).idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof AlertDialog && shown.isShowing());
        assertEquals("Location services are turned off.", shadowOf((AlertDialog) shown).getMessage().toString());
        ((AlertDialog) shown).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MediaAppStart.waitFor(() -> outcome[0] != -1);
        assertEquals(3, outcome[0]);
    }
}
