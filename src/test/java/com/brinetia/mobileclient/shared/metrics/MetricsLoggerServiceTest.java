package com.brinetia.mobileclient.shared.metrics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static server.SignedIn.idleUntil;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import app.cache.SessionTracer.TraceCategory;
import app.cache.SessionTracer.TraceFileOption;
import app.cache.StorageLocation;
import app.core2.EventCategory;
import app.drawing.FileStore;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.screens.Logfiles;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import server.MetricsCollector;
import server.PlatformServer;
import server.SignedIn;
import util.ServiceRegistry;

/** Metrics and trace lines written while the app runs reach the server and their files. */
@RunWith(RobolectricTestRunner.class)
public class MetricsLoggerServiceTest {

    private PlatformServer server;
    private MetricsCollector collector;

    @Before
    public void signIn() throws Exception {
        server = SignedIn.alice();
        collector = new MetricsCollector(Files.createTempDirectory("metrics").toFile(), 0);
        collector.start();
        AppMain.controller.deviceHandler.setHostHttpPort(collector.getPort());
        // What the security profile turns on.
        AppMain.controller.settings.platformMetricsLogSystem = true;
        AppMain.controller.settings.platformMetricsLogCustom = true;
        AppMain.controller.settings.sendMetricsFrequency = 1;
    }

    @After
    public void stop() {
        collector.stop();
        server.stop();
    }

    private static String read(File file) throws Exception {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static File dataFile() {
        return new File(FileStore.getFullPath(AppMain.controller, "MetricData.dat", StorageLocation.LOCAL));
    }

    @Test
    public void metricsReachTheServerAndTracesTheLogFiles() throws Exception {
        // The trace settings screen's choice: write communications and operations lines to a file.
        AppMain.controller.logger.configure(true, new TraceCategory[] {TraceCategory.Comm, TraceCategory.Operations},
                0, TraceFileOption.OVERWRITE);
        MetricsLoggerService.initMetricsLoggerService(AppMain.controller.settings.sendMetricsFrequency);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        MetricsLoggerService service =
                Robolectric.buildService(MetricsLoggerService.class, start).create().startCommand(0, 1).get();
        idleUntil(MetricsLoggerService::isRunning);
        assertTrue(MetricsLoggerService.isRunning());

        AppMain.controller.commClient.getNotificationList(new ArrayList<>(), new ArrayList<>());
        assertTrue(read(dataFile()).contains("GetNotificationList"));

        service.sendData(); // what its timer runs every SendFrequency minutes
        assertTrue(collector.received().toString(), collector.received().stream()
                .anyMatch(r -> r.contains("evid=GetNotificationList") && r.contains("usr=alice")));
        assertFalse(dataFile().exists());
        File trace = new File(ServiceRegistry.baseUrl.getUrl() + "MCTrace001.txt");
        assertTrue(read(trace).contains("Metrics data reported successfully"));
        MetricsLoggerService.stopMetricsLoggerService(); // as signing off does
        assertFalse(MetricsLoggerService.isRunning());

        // The log files screen copies the trace files to the SD card and says how many.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Logfiles screen = Robolectric.buildActivity(Logfiles.class).setup().get();
        ListView choices = screen.findViewById(R.id.logFilesListView);
        shadowOf(choices).performItemClick(1);
        File copy = new File(screen.getExternalFilesDir(null), "MCTrace001.txt");
        // The copy has ended when its status message shows.
        idleUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(shown -> {
            TextView message = shown.findViewById(android.R.id.message);
            return message != null && message.getText().toString().contains("Trace files written to SD card");
        }));
        assertTrue(read(copy).contains("Metrics data reported successfully"));
    }

    @Test
    public void aFullFileDropsOnlyItsOldestRecords() throws Exception {
        for (int i = 0; i <= 4005; i++) {
            MetricsLoggerHelper.writeMetricsRecordToFile(EventCategory.CUSTOM, "Tick", "e" + i, null, null, null);
        }
        String data = read(dataFile());
        long records = data.chars().filter(c -> c == '\u0001').count();
        assertTrue(String.valueOf(records), records >= 3990 && records <= 4000);
        assertTrue(data.contains("e3990") && data.contains("e4005"));
    }
}
