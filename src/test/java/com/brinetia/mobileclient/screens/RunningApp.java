package com.brinetia.mobileclient.screens;

import android.view.View;
import android.view.ViewGroup;

import com.brinetia.mobileclient.appmain.AppMain;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.chart.ChartItem;
import app.definition.AppInfo;
import app.definition.SessionHandle;
import session.ClientSession;

/**
 * Test set-up: an app definition running in the screen that shows running apps: one of the server stand-in's apps
 * (stubs/server/data/files/ID+PROD+DEV+1.0.device) or one from src/test/resources/forms (id.app).
 */
public final class RunningApp {
    private static final File SHIPPED = new File("stubs/server/data/files");
    private static ClientAppScreenImpl screen;

    private RunningApp() {
    }

    /** Stops the session's request thread, as the app does when it ends. */
    public static void stop() {
        ClientSession session = AppMain.controller;
        if (session != null) {
            session.stopRequested = true;
            synchronized (session.requestQueues) {
                session.requestQueues.notifyAll();
            }
        }
    }

    /** Starts the client (SplashScreen sets up the session), stores the app where downloads go and launches it. */
    public static ClientAppScreenImpl launch(String id, String firstControl) throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File shipped = new File(SHIPPED, id + "+PROD+DEV+1.0.device");
        String definition = shipped.isFile() ? shipped.getName() : id.toLowerCase() + ".app";
        files.mkdirs();
        Files.copy(new File(SHIPPED, "LangMain_EN.txt").toPath(), new File(files, "LangMain_EN.txt").toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (shipped.isFile()) {
            Files.copy(shipped.toPath(), new File(files, definition).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            copy(definition, files);
        }
        MediaAppStart.start();
        ClientSession session = AppMain.controller;
        AppInfo app = new AppInfo("id=" + id + "\tname=" + id + "\tkind=Android\tver=1.0\tdesc=" + id + "\tenv=DEV"
                + "\tpromo=PROD\tenabled=N\tfile=" + definition + "\tkey=" + id + "+PROD+DEV+1.0");
        session.currentHandle = new SessionHandle(app);
        screen = Robolectric.buildActivity(ClientAppScreenImpl.class).setup().get();
        waitFor(() -> control(firstControl) != null);
        return screen;
    }

    /** Stores a test file where the client keeps what it downloaded (its files directory). */
    public static void copy(String name, File dir) throws Exception {
        dir.mkdirs();
        try (InputStream in = RunningApp.class.getResourceAsStream("/forms/" + name)) {
            Files.write(new File(dir, name).toPath(), in.readAllBytes());
        }
    }

    /** The view that shows the form control with this id. */
    public static View control(String id) {
        return find(screen.getWindow().getDecorView(), id);
    }

    /** The view under view that shows the form control with this id. */
    public static View find(View view, String id) {
        Object tag = view.getTag();
        if (tag instanceof ChartItem && ((ChartItem) tag).source != null && id.equals(((ChartItem) tag).source.getId())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Idles the main looper until the condition holds (at most 10 s) while the app's executor thread runs. */
    public static void waitFor(BooleanSupplier condition) {
        MediaAppStart.waitFor(condition);
    }
}
