package com.brinetia.mobileclient.signin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.screens.EntryActivity;
import com.brinetia.mobileclient.screens.MCLogin;
import com.brinetia.mobileclient.screens.PasscodeEntry;
import com.brinetia.mobileclient.screens.SplashScreen;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.language.LanguageManager;

import server.PlatformServer;
import server.SignedIn;

/**
 * Plays the device for the sign-in tests: runs the platform server stand-in on a copy of its data,
 * starts the app from its launcher and follows the Activities the app starts.
 */
public final class SignInDriver {
    PlatformServer server;
    File data;

    public void startServer() throws IOException {
        data = SignedIn.dataCopy();
        server = new PlatformServer(0, data);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /** The launcher Activity, then what the app opens, up to the sign-in screen. */
    public MCLogin launchToLogin() throws InterruptedException {
        return launchToLogin(null);
    }

    /** As launchToLogin, with the app opened from a link (the launcher Intent's data). */
    MCLogin launchToLogin(Uri link) throws InterruptedException {
        launch(link);
        return follow(MCLogin.class);
    }

    /** The launcher Activity, then what the app opens, up to its passcode check. */
    PasscodeEntry launchToPasscode() throws InterruptedException {
        launch(null);
        return follow(PasscodeEntry.class);
    }

    private void launch(Uri link) throws InterruptedException {
        // A fresh process: the app's static state as it is before the first start.
        AppMain.controller = null;
        AppMain.currentActivity = null;
        AppMain.inactivityTimer = null;
        AppMain.initNeeded = true;
        AppMain.finishRequested = false;
        app.comm.CommClient.notificationsReceived = false;
        app.notifications.NotificationMessageStore.hasMessages = false;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permissions(app));
        SignedIn.installProviders();
        Robolectric.buildActivity(EntryActivity.class, new Intent(app, EntryActivity.class).setData(link)).setup();
        follow(SplashScreen.class);
    }

    private static String[] permissions(Application app) {
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (Exception e) {
            return new String[0];
        }
    }

    /** The server setting, as CommConfigScreen saves it, pointed at the stand-in. */
    public void pointAtServer() {
        AppMain.controller.deviceHandler.setHostIp("127.0.0.1");
        AppMain.controller.deviceHandler.setHostPort(String.valueOf(server.getPort()));
        AppMain.controller.deviceHandler.save();
    }

    /** Waits (running the main looper) for the app to start an Activity, and starts it. */
    public <T extends Activity> T follow(Class<T> type) throws InterruptedException {
        Intent next = nextStarted();
        if (next == null) {
            throw new AssertionError("no Activity was started, expected " + type.getSimpleName());
        }
        @SuppressWarnings("unchecked")
        Class<T> started = (Class<T>) classOf(next);
        if (!type.isAssignableFrom(started)) {
            throw new AssertionError("started " + started.getSimpleName() + ", expected " + type.getSimpleName());
        }
        return start(started, next);
    }

    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /** Starts an Activity the app asked for, with the app's own Intent. */
    <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The screen in front has closed: the one below comes back to the front. */
    void backTo(Activity activity) {
        controllers.get(activity).pause().resume();
    }

    Intent nextStarted() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The Activity the app has started so far, if any, without waiting. */
    Intent nextStartedNow() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps a view, as the user can only where it shows. */
    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (!view.isShown()) {
            throw new AssertionError(activity.getResources().getResourceEntryName(id) + " is not shown");
        }
        view.performClick();
    }

    /** Waits for the app to show a message (other than its progress text), answers OK and returns its text. */
    static String nextMessage() throws InterruptedException {
        String progress = LanguageManager.getMainString("LoggingOn");
        String[] text = new String[1];
        idleUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
            if (message == null || message.length() == 0 || progress.equals(message.getText().toString())) {
                return false;
            }
            text[0] = message.getText().toString();
            View ok = dialog.findViewById(android.R.id.button1);
            if (ok != null && ok.getVisibility() == View.VISIBLE) {
                ok.performClick();
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            return true;
        });
        if (text[0] == null) {
            throw new AssertionError("no message was shown");
        }
        return text[0];
    }

    /** Runs the main looper until done (background threads post their results to it). */
    static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        // A time bound, not a count: a loaded machine answers more slowly.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
