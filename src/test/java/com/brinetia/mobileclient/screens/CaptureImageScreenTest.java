package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.widget.TextView;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import app.cache.StorageLocation;
import app.core2.CaptureSize;
import app.definition.FormBridge;
import app.flow.CaptureImageItem;
import app.drawing.FileStore;

@RunWith(RobolectricTestRunner.class)
public class CaptureImageScreenTest {

    @Test
    public void pickedImageIsStoredWhereTheAppKeepsIt() throws Exception {
        MediaAppStart.start();
        // The gallery's answer: an image made here, larger than the "small" size asked for.
        Bitmap made = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
        made.eraseColor(Color.RED);
        File picked = new File(AppMain.appContext.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            made.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A capture step of the running application asks the screen host, on the flow's thread.
        ClientAppScreenImpl host = Robolectric.buildActivity(ClientAppScreenImpl.class).setup().get();
        FormBridge bridge = new FormBridge(() -> { });
        bridge.setTarget(host);
        AppMain.controller.setWireHost(bridge);
        CaptureImageItem step = new CaptureImageItem("Take photo", "c1");
        int[] outcome = {-1};
        new Thread(() -> outcome[0] = AppMain.controller.captureImage(
                step.new CaptureParams("photo1.jpg", 0.0, CaptureSize.small, CaptureImageItem.ImageSource.CAMERA_ROLL))).start();
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        MediaAppStart.waitFor(() -> (next[0] = shadowOf(host).getNextStartedActivityForResult()) != null
                && next[0].intent.getComponent() != null
                && next[0].intent.getComponent().getClassName().equals(CaptureImageScreen.class.getName()));
        ShadowActivity.IntentForResult asked = next[0];
        CaptureImageScreen screen = Robolectric.buildActivity(CaptureImageScreen.class, asked.intent).setup().get();

        ShadowActivity shadow = shadowOf(screen);
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        shadow.receiveResult(gallery.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        MediaAppStart.waitFor(screen::isFinishing);

        assertEquals(1, shadow.getResultCode());
        shadowOf(host).receiveResult(asked.intent, shadow.getResultCode(), null);
        MediaAppStart.waitFor(() -> outcome[0] != -1);
        assertEquals(0, outcome[0]);   // the step goes on at its "next" connector
        File stored = new File(FileStore.getFullPath(AppMain.controller, "photo1.jpg", StorageLocation.LOCAL));
        assertTrue(stored.getPath(), stored.isFile());
        Bitmap saved = BitmapFactory.decodeFile(stored.getPath());
        assertEquals(640, saved.getWidth());
        assertEquals(480, saved.getHeight());
    }

    @Test
    public void cancelledPickFinishesWithCancelCode() {
        MediaAppStart.start();
        Intent start = new Intent(AppMain.appContext, CaptureImageScreen.class)
                .putExtra("FileName", "photo2.jpg").putExtra("ImageSource", "CAMERA_ROLL");
        CaptureImageScreen screen = Robolectric.buildActivity(CaptureImageScreen.class, start).setup().get();
        ShadowActivity shadow = shadowOf(screen);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
        assertEquals(2, shadow.getResultCode());
    }

    @Test
    public void cameraShotIsStoredWhereTheAppKeepsIt() throws Exception {
        ClientAppScreenImpl app = RunningApp.launch("Photo", "Shoot");
        try {
            ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());   // the device's back camera
            RunningApp.control("Shoot").performClick();
            ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
            RunningApp.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivityForResult()) != null
                    && CaptureImageScreen.class.getName().equals(next[0].intent.getComponent().getClassName()));
            CaptureImageScreen screen = Robolectric.buildActivity(CaptureImageScreen.class, next[0].intent).setup().get();
            screen.findViewById(R.id.flashLight).performClick();
            assertEquals(Camera.Parameters.FLASH_MODE_ON, screen.camera.getParameters().getFlashMode());
            screen.captureButton.performClick();
            assertTrue(screen.okButton.isEnabled());
            // The camera's JPEG for the shot: Robolectric's camera hands over no bytes, so the test makes one.
            Bitmap shot = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            shot.eraseColor(Color.BLUE);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            shot.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
            screen.pictureCallback.onPictureTaken(jpeg.toByteArray(), screen.camera);
            screen.okButton.performClick();
            MediaAppStart.waitFor(screen::isFinishing);

            shadowOf(app).receiveResult(next[0].intent, shadowOf(screen).getResultCode(), null);
            RunningApp.waitFor(() -> "Saved".equals(((TextView) RunningApp.control("Done")).getText().toString()));
            File stored = new File(FileStore.getFullPath(AppMain.controller, "photo3.jpg", StorageLocation.LOCAL));
            assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(stored.toPath()));
        } finally {
            RunningApp.stop();
        }
    }

    @Test
    public void cameraWithOnlyLargerPicturesStaysReadyForTheShot() {
        MediaAppStart.start();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());   // the device's back camera
        // This camera takes no picture as small as the 640x480 asked for.
        Camera device = Camera.open();
        Camera.Parameters sizes = device.getParameters();
        String offered = sizes.get("picture-size-values");
        sizes.set("picture-size-values", "1280x960,2048x1536");
        device.release();
        try {
            Intent start = new Intent(AppMain.appContext, CaptureImageScreen.class)
                    .putExtra("FileName", "photo4.jpg").putExtra("ImageSize", "small").putExtra("ImageSource", "CAMERA");
            CaptureImageScreen screen = Robolectric.buildActivity(CaptureImageScreen.class, start).setup().get();
            // The system creates the preview's surface.
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(screen.previewLayout.getChildAt(0))).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
            assertNotNull(screen.camera);
            assertTrue(screen.captureButton.isEnabled());
        } finally {
            sizes.set("picture-size-values", offered);
        }
    }
}
