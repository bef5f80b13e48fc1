package app.dialog;

import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.brinetia.mobileclient.screens.RunningApp;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The form on show (FormPanel) plays an app's animate step on its controls. */
@RunWith(RobolectricTestRunner.class)
public class FormPanelTest {

    @After
    public void stop() {
        RunningApp.stop();
    }

    @Test
    public void animateStepMovesTheControl() throws Exception {
        RunningApp.launch("Move", "Box");
        View box = RunningApp.control("Box");
        float from = box.getX();
        assertNotEquals(80f, from, 0f);
        RunningApp.control("Go").performClick();
        // The one-second animation runs on the screen's clock.
        RunningApp.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return box.getX() == 80f;
        });
    }
}
