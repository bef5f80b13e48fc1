package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertEquals;

import android.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brinetia.mobileclient.appmain.AppMain;
import com.obsavio.android.container.RootView;
import com.obsavio.android.container.TextContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.ApplicationContext;
import app.util2.DisplayUtil;
import app.wire.WireFragment;

/** A form's button runs the call-wire step: the app's wire (stored with the app) is shown, and leaving it returns to the form, whose events run again. */
@RunWith(RobolectricTestRunner.class)
public class WireFromFormTest {

    @After
    public void stop() {
        RunningApp.stop();
    }

    @Test
    public void callWireShowsTheAppsWireAndItsSubroutineReturnsToTheForm() throws Exception {
        ClientAppScreenImpl screen = launch();
        RootView[] root = showWire(screen);
        assertEquals("from the form", ((TextContainer) root[0].findContainerByPath("title")).getTextView().getText().toString().trim());
        // Its collection holds one element per item.
        List<String> items = new ArrayList<>();
        RunningApp.waitFor(() -> {
            items.clear();
            return texts(root[0].findContainerByPath("items"), items).size() == 2;
        });
        assertEquals(Arrays.asList("first", "second"), items);

        // The wire's launch action runs its subroutine Wire_Done; when it exits, the wire gives way to the form.
        tap(root[0].findContainerByPath("back"));
        RunningApp.waitFor(() -> screen.getFragmentManager().findFragmentById(android.R.id.content) == null);
        assertEquals(View.VISIBLE, RunningApp.control("Show").getVisibility());

        // The flow is back in the form's app: pressing Show again runs the form's event, and the wire shows again.
        RunningApp.control("Show").performClick();
        RunningApp.waitFor(() -> screen.getFragmentManager().findFragmentById(android.R.id.content) instanceof WireFragment);
    }

    @Test
    public void elementsShowAtTheirPositionsOnTheWiresFirstShow() throws Exception {
        RootView[] root = showWire(launch());
        View box = root[0].findContainerByPath("box1");
        View open = root[0].findContainerByPath("open");
        RunningApp.waitFor(() -> box.getWidth() > 0 && open.getWidth() > 0);
        assertEquals(Arrays.asList(DisplayUtil.dpToPx(20), DisplayUtil.dpToPx(200), DisplayUtil.dpToPx(100), DisplayUtil.dpToPx(50)),
                Arrays.asList(box.getLeft(), box.getTop(), open.getLeft(), open.getTop()));
    }

    @Test
    public void subroutineWithAnExitActionReportsBackToTheWire() throws Exception {
        ClientAppScreenImpl screen = launch();
        RootView[] root = showWire(screen);
        TextContainer title = (TextContainer) root[0].findContainerByPath("title");

        // The launch names onsubroutineexit: when Wire_Ask exits, that action runs in the wire, which stays.
        tap(root[0].findContainerByPath("ask"));
        RunningApp.waitFor(() -> "answered".equals(title.getTextView().getText().toString().trim()));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(root[0], screen.getFragmentManager().findFragmentById(android.R.id.content).getView());

        // The wire's sub-app still takes its events: its other subroutine still ends it.
        tap(root[0].findContainerByPath("back"));
        RunningApp.waitFor(() -> screen.getFragmentManager().findFragmentById(android.R.id.content) == null);
    }

    @Test
    public void exitSubscriptFromAWireSubroutineTakesTheWireAway() throws Exception {
        ClientAppScreenImpl screen = launch();
        RootView[] root = showWire(screen);

        // Wire_Quit ends the wire's sub-app with exss: the wire leaves and the form's flow goes on.
        tap(root[0].findContainerByPath("quit"));
        RunningApp.waitFor(() -> screen.getFragmentManager().findFragmentById(android.R.id.content) == null);
        assertEquals(View.VISIBLE, RunningApp.control("Show").getVisibility());
        RunningApp.control("Show").performClick();
        RunningApp.waitFor(() -> screen.getFragmentManager().findFragmentById(android.R.id.content) instanceof WireFragment);
    }

    @Test
    public void loadingAPageRunsTheAppsWireLoadHandlerFirst() throws Exception {
        ClientAppScreenImpl screen = launch();
        // The app's wire settings (rwconfig): scripts run in Rhino, so the page loads without a WebView page.
        ApplicationContext.getInstance().setProperty("userhino", "yes");
        RootView[] root = showWire(screen);

        // Loading extra.wire first runs the app's Wire_Load_extra (it sets Msg); when it exits, the page loads and shows Msg.
        tap(root[0].findContainerByPath("open"));
        RunningApp.waitFor(() -> {
            View text = root[0].findContainerByPath("page").findChildByName("loaded");
            return text instanceof TextContainer && "extra page".equals(((TextContainer) text).getTextView().getText().toString().trim());
        });
        assertEquals("loaded", AppMain.controller.appState.attributes.get("Msg"));
        // The page reads the app's variable through a formula.
        TextContainer msg = (TextContainer) root[0].findContainerByPath("page").findChildByName("msg");
        assertEquals("loaded", msg.getTextView().getText().toString().trim());
    }

    private static ClientAppScreenImpl launch() throws Exception {
        // The wire "main" of app WireApp 1.0, kept beside the app's definition.
        RunningApp.copy("main+WireApp+PROD+DEV+1.0.wire", RuntimeEnvironment.getApplication().getFilesDir());
        RunningApp.copy("extra.wire", RuntimeEnvironment.getApplication().getFilesDir());
        return RunningApp.launch("WireApp", "Show");
    }

    private static RootView[] showWire(ClientAppScreenImpl screen) throws Exception {
        RunningApp.control("Show").performClick();
        RootView[] root = new RootView[1];
        RunningApp.waitFor(() -> {
            Fragment f = screen.getFragmentManager().findFragmentById(android.R.id.content);
            root[0] = f instanceof WireFragment ? (RootView) f.getView() : null;
            return root[0] != null && root[0].areChildrenBuilt() && root[0].findContainerByPath("title") != null;
        });
        return root;
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static List<String> texts(View view, List<String> found) {
        if (view instanceof TextContainer) {
            found.add(((TextContainer) view).getTextView().getText().toString().trim());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
