package server;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.screens.SplashScreen;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import session.LogonResult;

/** Test set-up: the server stand-in on a copy of its data, the app started, alice signed in. */
public final class SignedIn {
    private SignedIn() {
    }

    public static PlatformServer alice() throws Exception {
        File data = Files.createTempDirectory("server").toFile();
        for (String name : new String[] {"users.txt", "apps.txt", "files/GetSecurityProfile.txt"}) {
            new File(data, name).getParentFile().mkdirs();
            Files.copy(new File("stubs/server/data", name).toPath(), new File(data, name).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        PlatformServer server = new PlatformServer(0, data);
        server.start();
        // The app's own start builds the session; then the server is set and alice signs in.
        // The permissions the manifest asks for are granted, so the start goes straight on.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        AppMain.ready = true;
        Robolectric.buildActivity(SplashScreen.class).setup();
        idleUntil(() -> !AppMain.ready);
        AppMain.controller.deviceHandler.setHostIp("127.0.0.1");
        AppMain.controller.deviceHandler.setHostPort(server.getPort());
        assertEquals(LogonResult.LOGON_SUCCEEDED,
                AppMain.controller.performLogon("alice", "secret1", null, new StringBuilder()));
        return server;
    }

    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !done.getAsBoolean(); ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }
}
