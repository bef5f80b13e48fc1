package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.view.DSIEditText;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.chart.ChartItem;
import app.definition.AppInfo;
import app.definition.SessionHandle;
import session.ClientSession;

/** Runs a downloaded app definition (src/test/resources/forms) in the screen that shows running apps. */
@RunWith(RobolectricTestRunner.class)
public class ClientAppScreenImplTest {

    private ClientAppScreenImpl screen;

    @After
    public void stop() {
        ClientSession session = AppMain.controller;
        if (session != null) {
            session.stopRequested = true;
            synchronized (session.requestQueues) {
                session.requestQueues.notifyAll();
            }
        }
    }

    @Test
    public void typedValueIsComputedAndShown() throws Exception {
        launch("Order", "Qty");
        DSIEditText.getEditText((ViewGroup) control("Qty")).setText("abc");
        control("Go").performClick();
        waitFor(() -> "Not a number".equals(((TextView) control("Total")).getText().toString()));
        DSIEditText.getEditText((ViewGroup) control("Qty")).setText("21");
        control("Go").performClick();
        waitFor(() -> "42".equals(((TextView) control("Total")).getText().toString()));
    }

    @Test
    public void recordsAreAddedCountedAndUpdated() throws Exception {
        launch("Stock", "Item");
        String[] items = {"apple", "pear"};
        for (int i = 0; i < items.length; i++) {
            DSIEditText.getEditText((ViewGroup) control("Item")).setText(items[i]);
            control("Add").performClick();
            String count = String.valueOf(i + 1);
            waitFor(() -> count.equals(((TextView) control("Count")).getText().toString()));
        }
        // The first record is overwritten, then read back from the table file.
        DSIEditText.getEditText((ViewGroup) control("Item")).setText("plum");
        control("Upd").performClick();
        waitFor(() -> "plum".equals(((TextView) control("First")).getText().toString()));
    }

    @Test
    public void subroutineReturnCodeLeadsToMessageDialog() throws Exception {
        launch("Calc", "Qty");
        DSIEditText.getEditText((ViewGroup) control("Qty")).setText("21");
        control("Go").performClick();
        waitFor(() -> "42".equals(((TextView) control("Out")).getText().toString()));
        DSIEditText.getEditText((ViewGroup) control("Qty")).setText("abc");
        control("Go").performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Not a number", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        DSIEditText.getEditText((ViewGroup) control("Qty")).setText("5");
        control("Go").performClick();
        waitFor(() -> "10".equals(((TextView) control("Out")).getText().toString()));
    }

    /** Starts the client (SplashScreen sets up the session), stores the app where downloads go and launches it. */
    private void launch(String id, String firstControl) throws Exception {
        String definition = id.toLowerCase() + ".app";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.GET_TASKS,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.VIBRATE,
                Manifest.permission.RECORD_AUDIO);
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        copy("LangMain_EN.txt", files);
        copy(definition, files);
        AppMain.ready = true;
        Robolectric.buildActivity(SplashScreen.class).setup();
        waitFor(() -> !AppMain.ready);
        ClientSession session = AppMain.controller;
        AppInfo app = new AppInfo("id=" + id + "\tname=" + id + "\tkind=Android\tver=1.0\tdesc=" + id + "\tenv=DEV"
                + "\tpromo=PROD\tenabled=N\tfile=" + definition + "\tkey=" + id + "+PROD+DEV+1.0");
        session.currentHandle = new SessionHandle(app);
        screen = Robolectric.buildActivity(ClientAppScreenImpl.class).setup().get();
        waitFor(() -> control(firstControl) != null);
    }

    /** Stores a test file where the client keeps what it downloaded (its files directory). */
    private void copy(String name, File dir) throws Exception {
        dir.mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/forms/" + name)) {
            Files.write(new File(dir, name).toPath(), in.readAllBytes());
        }
    }

    /** The view that shows the form control with this id. */
    private View control(String id) {
        return find(screen.getWindow().getDecorView(), id);
    }

    private static View find(View view, String id) {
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
    private static void waitFor(BooleanSupplier condition) {
        long giveUp = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > giveUp) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
