package app.wire;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.core.ApplicationContext;
import app.flow.WireInfo;

import billing2.UnpaidBillingStore;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.screens.ClientAppScreenImpl;
import com.brinetia.mobileclient.screens.SplashScreen;
import com.obsavio.android.container.RootView;
import com.obsavio.android.container.TextContainer;
import com.obsavio.android.container.WireContainer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import util.ServiceRegistry;

/**
 * Plays the device for the wire tests: starts the client (SplashScreen sets up the session), puts
 * the test wires where the app keeps an app's files and shows one in a WireFragment inside the
 * screen that runs apps, as the app does when a flow step launches a wire.
 */
final class WireHost {
    final File dir;
    RootView root;
    /** The screen showing the wire, to pause or resume it as Android does. */
    ActivityController<ClientAppScreenImpl> screen;

    WireHost() throws IOException {
        dir = Files.createTempDirectory("wire").toFile();
    }

    /** Copies a test wire or data file from src/test/resources/wire, filling in @KEY@ values. */
    File put(String resource, String... keyValues) throws IOException {
        String text;
        try (InputStream in = WireHost.class.getResourceAsStream("/wire/" + resource)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (int i = 0; i + 1 < keyValues.length; i += 2)
            text = text.replace("@" + keyValues[i] + "@", keyValues[i + 1]);
        File file = new File(dir, new File(resource).getName());
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Starts the client and shows the wire file; returns when its views are built. */
    RootView open(String wireFile) throws InterruptedException, IOException {
        startClient();
        return show(wireFile);
    }

    void startClient() throws InterruptedException {
        // The permissions SplashScreen asks for, granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.GET_TASKS,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.VIBRATE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        AppMain.initNeeded = true;
        Robolectric.buildActivity(SplashScreen.class).setup();
        waitFor(() -> !AppMain.initNeeded);
        // A wire runs inside a running app: the app's flow has entered its first step.
        AppMain.controller.beginEntry();
        // The app's wire settings (rwconfig): scripts run in Rhino.
        ApplicationContext.getInstance().setProperty("userhino", "yes");
    }

    /**
     * The test's own call puts the store stand-in (it answers unpaid) where the app binds to the
     * store, and names the app's in-app package as its settings do.
     */
    void bindUnpaidStore(String... products) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo store = new ResolveInfo();
        store.serviceInfo = new ServiceInfo();
        store.serviceInfo.packageName = "com.android.vending";
        store.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), store);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(store.serviceInfo.packageName, store.serviceInfo.name), new UnpaidBillingStore(products));
        ApplicationContext.getInstance().setProperty("_GOOGLE_INAPP_Package", app.getPackageName());
    }

    /** Launches the wire as a flow step does: the screen shows "main+test.wire" from the app's data folder. */
    RootView show(String wireFile) throws InterruptedException, IOException {
        ServiceRegistry.exporter.setDataFolder(dir.getAbsolutePath());
        AppMain.controller.deviceName = "test.device";
        Files.copy(new File(dir, wireFile).toPath(), new File(dir, "main+test.wire").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        screen = Robolectric.buildActivity(ClientAppScreenImpl.class).setup();
        screen.get().launchWire(new WireInfo("main", "p", null));
        shadowOf(Looper.getMainLooper()).idle();
        root = (RootView) screen.get().getFragmentManager().findFragmentById(android.R.id.content).getView();
        waitFor(() -> root != null && root.areChildrenBuilt() && root.getChildrenArray().length > 0);
        return root;
    }

    WireContainer find(String path) {
        return root.findContainerByPath(path);
    }

    String text(String path) {
        CharSequence t = ((TextContainer) find(path)).getTextView().getText();
        return t == null ? "" : t.toString().trim();
    }

    /** A finger down and up on the container. */
    void tap(String path) {
        View view = find(path);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Runs the main looper (and its clock) until the condition holds, at most 15 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long giveUp = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > giveUp)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
