package com.brinetia.mobileclient.shared.location;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.screens.MediaAppStart;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.cache.StorageLocation;
import app.drawing.FileStore;

@RunWith(RobolectricTestRunner.class)
public class GPSMonitorServiceTest {

    @After
    public void stop() {
        GPSMonitorService.stopMonitoring();
    }

    @Test
    public void locationFixIsRecordedByTheMonitor() throws Exception {
        MediaAppStart.start();
        // The security profile the server sends: capture every minute, report every 5 minutes.
        AppMain.controller.settings.locationPollingFrequency = 1;
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        LocationManager manager = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        GPSMonitorService.start(screen, 1, 5);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(GPSMonitorService.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.2082);
        fix.setLongitude(16.3738);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        File log = new File(FileStore.getFullPath(AppMain.controller, "GPSlogFile.txt", StorageLocation.LOCAL));
        String records = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(records, records.contains("lat=48.2082") && records.contains("lon=16.3738") && records.contains("hacc=8.0"));
    }
}
