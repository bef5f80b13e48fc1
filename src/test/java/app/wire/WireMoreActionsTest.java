package app.wire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;
import android.view.inputmethod.InputMethodManager;

import app.core.ApplicationContext;
import app.cache.StorageLocation;
import app.drawing.FileStore;
import app.util2.FileUtils;
import app.wire.AppConfig;

import com.brinetia.mobileclient.appmain.AppMain;
import com.obsavio.android.container.PageContainer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import stubs.content.ContentServer;

/** Taps on a wire (src/test/resources/wire/more.wire) run the other action families. */
@RunWith(RobolectricTestRunner.class)
public class WireMoreActionsTest {
    private WireHost host;
    private ContentServer content;

    @Before
    public void open() throws Exception {
        host = new WireHost();
        host.put("more.wire", "DIR", host.dir.getAbsolutePath());
    }

    @After
    public void stop() {
        if (content != null)
            content.stop();
    }

    @Test
    public void createBuildsAClassIntoTheTarget() throws Exception {
        host.open("more.wire");
        host.tap("tapmake");
        WireHost.waitFor(() -> host.find("list").findChildByName("made") != null
                && "a new row".equals(host.text("list.made")));
    }

    @Test
    public void deleteRemovesAContainerAndAFile() throws Exception {
        File old = new File(host.dir, "old.txt");
        Files.write(old.toPath(), new byte[] {1});
        host.open("more.wire");
        host.tap("tapdrop");
        WireHost.waitFor(() -> host.find("gone") == null);
        host.tap("tapdropfile");
        WireHost.waitFor(() -> !old.exists());
    }

    @Test
    public void replaceShowsTheReplacement() throws Exception {
        host.open("more.wire");
        host.tap("tapswap");
        WireHost.waitFor(() -> host.find("back").getVisibility() == View.VISIBLE
                && host.find("front").getVisibility() != View.VISIBLE);
    }

    /** The content store stand-in serves the package "pack"; the app's setting points at it. */
    private void openWithStore() throws Exception {
        File served = Files.createTempDirectory("store").toFile();
        new File(served, "pack").mkdirs();
        Files.write(new File(served, "pack/extra.wire").toPath(), "<wire/>".getBytes());
        content = new ContentServer(0, served).start();
        host.startClient();
        host.bindUnpaidStore("sku.gold");
        ApplicationContext.getInstance().setProperty("contentserver", content.url("").replaceAll("/$", ""));
        host.show("more.wire");
    }

    @Test
    public void downloadFetchesAPackageFromTheContentStore() throws Exception {
        // sku.pack is not a store product: the content store hands it out without a purchase.
        openWithStore();
        host.tap("tapfetch");
        WireHost.waitFor(() -> "downloaded".equals(host.text("out")));
        File cache = FileUtils.getInstance().getStorage().getDownloadDir().getCacheDir();
        assertTrue(new File(cache, "pack/extra.wire").isFile());
    }

    @Test
    public void downloadOfAnUnpaidProductIsRefused() throws Exception {
        openWithStore();
        host.tap("tapfetchgold");
        WireHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "The product sku.gold has not yet been purchased.".equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertEquals("start", host.text("out"));
        File cache = FileUtils.getInstance().getStorage().getDownloadDir().getCacheDir();
        assertFalse(new File(cache, "pack").exists());
    }

    @Test
    public void alertAsksAndItsButtonRunsAnAction() throws Exception {
        host.open("more.wire");
        host.tap("tapwarn");
        WireHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Careful with start".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mind", shadowOf(alert).getTitle().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WireHost.waitFor(() -> "went".equals(host.text("out")));
    }

    @Test
    public void emailOpensTheMailChooser() throws Exception {
        host.open("more.wire");
        host.tap("tapmail");
        Intent[] chooser = new Intent[1];
        WireHost.waitFor(() -> (chooser[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(chooser[0].getAction()));
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("shop@example.org", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Order", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Two scones\nOne tea", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void keyboardShowsForTheField() throws Exception {
        host.open("more.wire");
        InputMethodManager imm = (InputMethodManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        host.tap("tapkb");
        WireHost.waitFor(() -> shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void restoreFinishesWithNothingBought() throws Exception {
        host.startClient();
        host.bindUnpaidStore("sku.gold");
        host.show("more.wire");
        host.tap("taprestore");
        // The store knows of no purchase: the restore finishes with nothing to record.
        WireHost.waitFor(() -> "restored".equals(host.text("out")));
    }

    @Test
    public void playRunsANamedActionOnItsTarget() throws Exception {
        host.open("more.wire");
        host.tap("tapplay");
        WireHost.waitFor(() -> host.find("gone").getAlpha() == 0.25f);
    }

    @Test
    public void scrollTurnsThePager() throws Exception {
        host.open("more.wire");
        PageContainer pages = (PageContainer) host.find("pages");
        assertEquals(1, pages.getPage());
        host.tap("tapscroll");
        WireHost.waitFor(() -> pages.getPage() == 2);
    }

    @Test
    public void soundPlaysToItsEnd() throws Exception {
        File chime = new File(host.dir, "chime.wav");
        Files.write(chime.toPath(), new byte[44]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(chime)),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        host.open("more.wire");
        host.tap("tapchime");
        WireHost.waitFor(() -> "chimed".equals(host.text("out")));
    }

    /** Opens the wire with the app's log on, as its settings (rwconfig.properties) turn it on. */
    private void openLogging() throws Exception {
        host.startClient();
        ApplicationContext.getInstance().setProperty("logging", "yes");
        ApplicationContext.getInstance().setProperty("loglevel", "info");
        AppConfig.load();
        host.show("more.wire");
    }

    @Test
    public void logWritesTheMessage() throws Exception {
        openLogging();
        host.tap("tapnote");
        WireHost.waitFor(() -> ShadowLog.getLogsForTag("LogAction").stream().anyMatch(l -> l.type == Log.WARN && "noted start".equals(l.msg)));
    }

    @Test
    public void logMetricWritesARecord() throws Exception {
        host.startClient();
        // The server's security profile asks for custom metrics.
        AppMain.controller.settings.platformMetricsLogCustom = true;
        host.show("more.wire");
        host.tap("tapmetric");
        File data = new File(FileStore.getFullPath(AppMain.controller, "MetricData.dat", StorageLocation.LOCAL));
        WireHost.waitFor(() -> data.isFile());
        String record = new String(Files.readAllBytes(data.toPath()));
        assertTrue(record, record.contains("order") && record.contains("start") && record.contains("two"));
    }

    @Test
    public void subscribeAnswersUnpaid() throws Exception {
        host.startClient();
        host.bindUnpaidStore("sku.monthly");
        host.show("more.wire");
        host.tap("tapsub");
        WireHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "There was an error communicating with the Google Play API: User pressed back or canceled a dialog.".equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    @Test
    public void analyticsLogsTheEvent() throws Exception {
        openLogging();
        host.tap("taptrack");
        WireHost.waitFor(() -> ShadowLog.getLogsForTag("Analytics").stream().anyMatch(
                l -> l.msg.startsWith("Flurry logging event `order` with attributes: `{") && l.msg.contains("item=start")));
    }

    @Test
    public void captureWritesTheTargetAsAnImage() throws Exception {
        host.open("more.wire");
        host.tap("tapsnap");
        File snap = new File(FileUtils.getStorageDirectory(), "snap.png");
        Bitmap[] image = new Bitmap[1];
        WireHost.waitFor(() -> {
            try {
                return snap.length() > 0 && (image[0] = BitmapFactory.decodeFile(snap.getAbsolutePath())) != null;
            } catch (RuntimeException stillBeingWritten) {
                return false;
            }
        });
        assertEquals(host.find("front").getWidth(), image[0].getWidth());
    }

    @Test
    public void terminateEventEndsTheRunningApp() throws Exception {
        host.open("more.wire");
        assertFalse(AppMain.controller.stopRequested);
        host.tap("tapquit");
        WireHost.waitFor(() -> AppMain.controller.stopRequested);
    }

    @Test
    public void videoControlPlaysTheFile() throws Exception {
        Files.write(new File(host.dir, "clip.mp4").toPath(), new byte[64]);
        host.open("more.wire");
        host.tap("tapwatch");
        VideoView[] video = new VideoView[1];
        WireHost.waitFor(() -> (video[0] = videoIn(host.find("vid"))) != null
                && shadowOf(video[0]).getCurrentVideoState() == ShadowVideoView.START);
        assertEquals(new File(host.dir, "clip.mp4").getCanonicalPath(), new File(shadowOf(video[0]).getVideoPath()).getCanonicalPath());
    }

    private static VideoView videoIn(View view) {
        if (view instanceof VideoView)
            return (VideoView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                VideoView found = videoIn(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void launchStartsTheNamedPlugin() throws Exception {
        host.open("more.wire");
        host.tap("tapvisit");
        Intent[] view = new Intent[1];
        WireHost.waitFor(() -> (view[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(view[0].getAction()));
        assertEquals("geo:0,0?q=bakery", view[0].getDataString());
    }
}
