package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.brinetia.mobileclient.appmain.AppMain;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
