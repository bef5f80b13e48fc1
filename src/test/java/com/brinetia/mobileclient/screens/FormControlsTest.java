package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.view.DSIEditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.result.ActivityRequest;

/** The scan button of a form's text field and the form's signature control, in the screen that runs apps. */
@RunWith(RobolectricTestRunner.class)
public class FormControlsTest {

    @After
    public void stop() {
        RunningApp.stop();
    }

    @Test
    public void scanButtonFillsTheFieldAndRunsItsScannedEvent() throws Exception {
        // The device has a barcode scanner app (ZXing) that answers the scan intent.
        ComponentName zxing = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        IntentFilter scan = new IntentFilter("com.google.zxing.client.android.SCAN");
        scan.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(zxing);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(zxing, scan);
        ClientAppScreenImpl app = RunningApp.launch("Scan", "Code");

        RunningApp.control("Code").findViewById(R.id.buttonBarCodeLaunchZXing).performClick();
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
        shadowOf(app).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931"));

        assertEquals("4006381333931", DSIEditText.getEditText((ViewGroup) RunningApp.control("Code")).getText().toString());
        RunningApp.waitFor(() -> "Item 4006381333931".equals(((TextView) RunningApp.control("Seen")).getText().toString()));
    }

    @Test
    public void textFieldWithAnEmptyInputSourcesEntryIsShownWithItsLaterEntries() throws Exception {
        // src/test/resources/forms/inputs.app: the field's "is:" entry has no value and its hint follows it.
        RunningApp.launch("Inputs", "Code");
        assertEquals("Code", String.valueOf(DSIEditText.getEditText((ViewGroup) RunningApp.control("Code")).getHint()));
    }

    @Test
    public void hiddenControlIsHiddenAndDisabledControlIsDisabled() throws Exception {
        // inputs.app: the check box Hid is defined hidden (v:n), the button Off disabled (e:n).
        RunningApp.launch("Inputs", "Off");
        assertEquals(View.INVISIBLE, RunningApp.control("Hid").getVisibility());
        assertTrue(RunningApp.control("Hid").isEnabled());
        assertEquals(View.VISIBLE, RunningApp.control("Off").getVisibility());
        assertFalse(RunningApp.control("Off").isEnabled());
    }

    @Test
    public void tappedCheckBoxRunsItsChangedEvent() throws Exception {
        // inputs.app: Box_Changed appends "c" to Seen, Go_Press "g".
        RunningApp.launch("Inputs", "Go");
        RunningApp.control("Box").performClick();
        RunningApp.control("Go").performClick();
        RunningApp.waitFor(() -> ((TextView) RunningApp.control("Seen")).getText().toString().endsWith("g"));
        assertTrue(((TextView) RunningApp.control("Seen")).getText().toString().endsWith("cg"));
    }

    @Test
    public void checkBoxDefinedCheckedRaisesNoChangedEventWhenShown() throws Exception {
        // inputs.app: Box starts checked (chk:y); Box_Changed appends "c" to Seen, Go_Press "g".
        RunningApp.launch("Inputs", "Go");
        RunningApp.control("Go").performClick();
        RunningApp.waitFor(() -> ((TextView) RunningApp.control("Seen")).getText().toString().endsWith("g"));
        assertEquals("g", ((TextView) RunningApp.control("Seen")).getText().toString());
    }

    @Test
    public void signatureControlOpensTheCaptureAndShowsTheDrawnSignature() throws Exception {
        ClientAppScreenImpl app = RunningApp.launch("Scan", "Pad");

        ShadowActivity.IntentForResult started = sign(app);
        assertEquals(SignatureCapture.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(ActivityRequest.SignatureCapture.getCode(), started.requestCode);

        // The strokes are the control's (its Signature property), it shows them, and its Changed event runs.
        assertTrue(AppMain.controller.getStringValue("Pad", "Signature").endsWith(";20:30,60:45"));
        assertNotNull(((BitmapDrawable) ((ImageView) RunningApp.control("Pad")).getDrawable()).getBitmap());
        RunningApp.waitFor(() -> "Signed".equals(((TextView) RunningApp.control("Seen")).getText().toString()));
    }

    @Test
    public void reopenedSignatureCaptureStartsFromTheShownSignature() throws Exception {
        ClientAppScreenImpl app = RunningApp.launch("Scan", "Pad");
        sign(app);

        // Opened again, the capture starts from the signature already drawn.
        RunningApp.control("Pad").performClick();
        SignatureCapture again = Robolectric.buildActivity(SignatureCapture.class,
                shadowOf(app).getNextStartedActivityForResult().intent).setup().get();
        Bitmap shown = Bitmap.createBitmap(100, 100, Bitmap.Config.RGB_565);
        again.signatureView.draw(new Canvas(shown));
        // (Robolectric's legacy canvas keeps a drawing as text: the view draws the rendered signature, its stroke from 20,30.)
        assertTrue(shadowOf(shown).getDescription().contains("Path [Point(20.0,30.0,MOVE_TO)]"));
    }

    /** Taps the Pad control, draws one stroke (20,30 to 60,45) in the capture it starts and confirms it; returns that start. */
    private static ShadowActivity.IntentForResult sign(ClientAppScreenImpl app) {
        RunningApp.control("Pad").performClick();
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        SignatureCapture capture = Robolectric.buildActivity(SignatureCapture.class, started.intent).setup().get();
        touch(capture.signatureView, MotionEvent.ACTION_DOWN, 20, 30);
        touch(capture.signatureView, MotionEvent.ACTION_MOVE, 60, 45);
        touch(capture.signatureView, MotionEvent.ACTION_UP, 60, 45);
        capture.okButton.performClick();
        shadowOf(app).receiveResult(started.intent, shadowOf(capture).getResultCode(), null);
        return started;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
