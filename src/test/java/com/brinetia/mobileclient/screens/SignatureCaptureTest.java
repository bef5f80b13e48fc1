package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.DiscreteSpinnerDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.cache.StorageLocation;
import app.drawing.FileStore;
import server.PlatformServer;
import session.CellInfo;

@RunWith(RobolectricTestRunner.class)
public class SignatureCaptureTest {

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void drawnSignatureIsSavedToTheSession() {
        MediaAppStart.start();
        AppMain.controller.setWireHost(new app.definition.FormBridge(() -> { }));   // the running application's host
        // As ClientSession.prepareSignatureData starts it: an empty ID keeps the strokes in the session.
        SignatureCapture screen = Robolectric.buildActivity(SignatureCapture.class,
                new Intent(AppMain.appContext, SignatureCapture.class).putExtra("ID", "")).setup().get();
        touch(screen.signatureView, MotionEvent.ACTION_DOWN, 20, 30);
        touch(screen.signatureView, MotionEvent.ACTION_MOVE, 60, 45);
        touch(screen.signatureView, MotionEvent.ACTION_MOVE, 61, 46);
        touch(screen.signatureView, MotionEvent.ACTION_UP, 61, 46);
        touch(screen.signatureView, MotionEvent.ACTION_DOWN, 100, 40);
        touch(screen.signatureView, MotionEvent.ACTION_UP, 100, 40);
        screen.okButton.performClick();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(AppMain.controller.signatureSaved);
        Vector<Vector<CellInfo>> strokes = AppMain.controller.signatureStrokes;
        assertEquals(2, strokes.size());
        assertEquals(3, strokes.get(0).size());
        assertEquals(60, strokes.get(0).get(1).row);
        assertEquals(45, strokes.get(0).get(1).column);
        assertEquals(1, strokes.get(1).size());
        assertEquals(screen.signatureView.getWidth() + "x" + screen.signatureView.getHeight(),
                AppMain.controller.signatureSize);
    }

    @Test
    public void signatureStepsWriteThePngAndSendItToTheServer() throws Exception {
        ClientAppScreenImpl app = RunningApp.launch("Sign", "Sign");
        PlatformServer server = MediaAppStart.startServer();
        try {
            MediaAppStart.signIn();
            RunningApp.control("Sign").performClick();
            // The app's signature step opens the signature screen and waits for it.
            ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
            RunningApp.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivityForResult()) != null);
            SignatureCapture screen = Robolectric.buildActivity(SignatureCapture.class, next[0].intent).setup().get();
            touch(screen.signatureView, MotionEvent.ACTION_DOWN, 20, 30);
            touch(screen.signatureView, MotionEvent.ACTION_MOVE, 60, 45);
            touch(screen.signatureView, MotionEvent.ACTION_UP, 60, 45);
            screen.okButton.performClick();
            RunningApp.waitFor(() -> "Sent".equals(((TextView) RunningApp.control("Done")).getText().toString()));

            File png = new File(FileStore.getFullPath(AppMain.controller, "sigs/order7.png", StorageLocation.LOCAL));
            Bitmap written = BitmapFactory.decodeFile(png.getPath());
            assertEquals((int) (720 * SignatureCapture.density), written.getWidth());   // the signature area's width
            List<String> sent = Files.readAllLines(server.getData().signature("order7.png").toPath(), StandardCharsets.UTF_8);
            assertEquals("alice", sent.get(0));
            assertEquals("Order 7", sent.get(1));
            assertEquals("480x220;20:30,60:45;", sent.get(3));   // the size the client sends, then the stroke
            // The spinner (ProgressDialogHelper) showed while sending and is gone once the server answered.
            RunningApp.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof DiscreteSpinnerDialog && !d.isShowing()));
        } finally {
            server.stop();
            if (AppMain.inactivityTimer != null) {
                AppMain.inactivityTimer.stopTimer();
            }
            RunningApp.stop();
        }
    }
}
