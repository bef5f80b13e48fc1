package server;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import androidx.core.content.FileProvider;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.screens.SplashScreen;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.core2.InactivityTimer;
import session.LogonResult;

/** Test set-up: the server stand-in on a copy of its data, the app started, alice signed in. */
public final class SignedIn {
    private SignedIn() {
    }

    public static PlatformServer alice() throws Exception {
        File data = dataCopy();
        // No messages yet: the tests push their own.
        new File(data, "messages.txt").delete();
        return alice(data);
    }

    /** As alice(), with the server stand-in on the given data. */
    public static PlatformServer alice(File data) throws Exception {
        PlatformServer server = new PlatformServer(0, data);
        server.start();
        startApp();
        AppMain.controller.deviceHandler.setHostIp("127.0.0.1");
        AppMain.controller.deviceHandler.setHostPort(server.getPort());
        assertEquals(LogonResult.LOGON_SUCCEEDED,
                AppMain.controller.performLogon("alice", "secret1", null, new StringBuilder()));
        return server;
    }

    /** A copy of the stand-in's data directory (stubs/server/data), for one test to change. */
    public static File dataCopy() throws IOException {
        File data = Files.createTempDirectory("server").toFile();
        Path from = new File("stubs/server/data").toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path to = data.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to);
                }
            }
        }
        return data;
    }

    /**
     * The app's own start, up to the point where its session and services exist. The permissions the
     * manifest asks for are granted (as the device's user would), so the start goes straight on.
     */
    public static void startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        installProviders();
        AppMain.initNeeded = true;
        Robolectric.buildActivity(SplashScreen.class).setup();
        idleUntil(() -> !AppMain.initNeeded);
    }

    /**
     * The system's part of a process start that Robolectric leaves out: each content provider the
     * manifest declares is created and attached (Firebase's start-up provider among them).
     */
    public static void installProviders() {
        Application app = RuntimeEnvironment.getApplication();
        // FileProvider keeps the path roots of its first start in a static cache that outlives a test; each
        // test has files directories of its own (a process keeps one), so an earlier test's roots are dropped.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        try {
            for (ProviderInfo info : app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * What the app list screens have after the logon: the inactivity timer that MCLogin starts with the
     * security profile's timeouts (alice() signs in with performLogon, bypassing MCLogin).
     */
    public static void onAppList() {
        AppMain.inactivityTimer = new InactivityTimer();
        AppMain.inactivityTimer.setIdleTimeout(AppMain.controller.settings.deviceInactivityTimeoutSeconds);
        AppMain.inactivityTimer.setLogoffTimeout(AppMain.controller.settings.sessionInactivityTimeoutSeconds);
        AppMain.inactivityTimer.start();
    }

    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !done.getAsBoolean(); ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }
}
