package app.wire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.util.Log;

import app.core.ApplicationContext;
import app.util2.DisplayUtil;

import com.obsavio.android.container.WireContainer;
import com.obsavio.android.container.WireImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.content.ContentServer;

/** Taps on a wire (src/test/resources/wire/actions.wire) run its actions. */
@RunWith(RobolectricTestRunner.class)
public class WireActionsTest {
    private WireHost host;
    private ContentServer content;

    @Before
    public void open() throws Exception {
        host = new WireHost();
        host.put("actions.wire");
        host.put("page1.wire");
        host.put("page2.wire");
        // The app's picture that the wire's image shows.
        try (FileOutputStream out = new FileOutputStream(new File(host.dir, "logo.png"))) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @After
    public void stop() {
        if (content != null)
            content.stop();
    }

    @Test
    public void anImageShowsItsSourceAtItsSize() throws Exception {
        host.open("actions.wire");
        WireImage logo = (WireImage) host.find("logo");
        WireHost.waitFor(() -> logo.getImageView().getDrawable() != null && logo.getImageView().getWidth() > 0);
        assertEquals(DisplayUtil.dpToPx(30), logo.getImageView().getWidth());
        assertEquals(DisplayUtil.dpToPx(20), logo.getImageView().getHeight());
    }

    @Test
    public void aTranslatedElementStaysWhereItMovedAfterASet() throws Exception {
        host.open("actions.wire");
        WireContainer box = host.find("box");
        float moved = DisplayUtil.dpToPx(40);
        host.tap("tapmove");
        WireHost.waitFor(() -> "40".equals(box.getAttribute("xpos")) && box.getX() == moved);
        host.tap("taptint");
        WireHost.waitFor(() -> box.getLeft() == moved);
        assertEquals(moved, box.getX(), 0f);
    }

    @Test
    public void anElementTranslatedByAlignOrRightofStaysWhereItMovedAfterASet() throws Exception {
        host.open("actions.wire");
        WireContainer slide = host.find("slide");
        host.tap("tapslideright");
        float right = host.root.getWidth() - slide.getWidth();
        WireHost.waitFor(() -> slide.getX() == right);
        host.tap("tapslidetint");
        WireHost.waitFor(() -> slide.getLeft() == right);
        assertEquals(right, slide.getX(), 0f);

        host.tap("tapslidenext");
        float next = host.find("box").getWidth();
        WireHost.waitFor(() -> slide.getX() == next);
        host.tap("tapslidetint");
        WireHost.waitFor(() -> slide.getLeft() == next);
        assertEquals(next, slide.getX(), 0f);
        assertEquals(right, host.root.getWidth() - slide.getWidth(), 0f);
    }

    @Test
    public void pausingTheScreenSuspendsTheWire() throws Exception {
        host.open("actions.wire");
        host.screen.pause();
        // suspendWire runs the wire's on="suspend" actions.
        WireHost.waitFor(() -> "away".equals(host.text("out")));
    }

    @Test
    public void animationsChangeTheView() throws Exception {
        host.open("actions.wire");
        WireContainer box = host.find("box");
        int width = box.getLayoutParams().width;
        float x = box.getX();

        host.tap("tapfade");
        WireHost.waitFor(() -> box.getAlpha() == 0.5f);
        host.tap("tapspin");
        WireHost.waitFor(() -> box.getRotation() == 90f);
        host.tap("tapgrow");
        WireHost.waitFor(() -> box.getLayoutParams().width != width);
        host.tap("tapmove");
        WireHost.waitFor(() -> box.getX() != x);
    }

    @Test
    public void setAndAssignChangeTheText() throws Exception {
        host.open("actions.wire");
        assertEquals("start", host.text("out"));

        host.tap("tapgreet");
        WireHost.waitFor(() -> "Hello".equals(host.text("out")));
        // set gives the text its new value, and the text shows it.
        host.tap("taprelabel");
        WireHost.waitFor(() -> "Set!".equals(host.text("out")));
    }

    @Test
    public void unloadAndLoadSwapThePage() throws Exception {
        host.open("actions.wire");
        host.tap("tapopen");
        WireHost.waitFor(() -> host.find("title") != null && "page one".equals(host.text("title")));

        host.tap("tapturn");
        WireHost.waitFor(() -> host.find("title2") != null && "page two".equals(host.text("title2")));
        assertNull(host.find("page").findChildByName("title"));
    }

    @Test
    public void loopRunsEachIndex() throws Exception {
        host.open("actions.wire");
        host.tap("tapcount");
        WireHost.waitFor(() -> "123".equals(host.text("out")));
    }

    @Test
    public void ifTakesItsBranches() throws Exception {
        host.open("actions.wire");
        host.tap("tapcheck");
        WireHost.waitFor(() -> "other".equals(host.text("out")));

        host.tap("tapsetn");
        WireHost.waitFor(() -> "1".equals(host.root.getPropertyManager().expandTags("[var:n]", host.root, null)));
        host.tap("tapcheck");
        WireHost.waitFor(() -> "one".equals(host.text("out")));
    }

    @Test
    public void aTagExpandsInTextThatSpansLines() throws Exception {
        host.open("actions.wire");
        host.tap("tapsetn");
        WireHost.waitFor(() -> "1".equals(expand("[var:n]")));
        assertEquals("n is 1\nend", expand("n is [var:n]\nend"));
    }

    @Test
    public void aTagAfterAnUnsetAppSettingStillExpands() throws Exception {
        host.open("actions.wire");
        host.tap("tapsetn");
        WireHost.waitFor(() -> "1".equals(expand("[var:n]")));
        assertEquals("-1", expand("[app:nosuchsetting]-[var:n]"));
    }

    private String expand(String text) {
        return host.root.getPropertyManager().expandTags(text, host.root, null);
    }

    @Test
    public void aSyncGoesOnPastAnActionWhoseConditionFailed() throws Exception {
        host.open("actions.wire");
        host.tap("tapguarded");
        WireHost.waitFor(() -> "after".equals(host.text("out")));
    }

    @Test
    public void aLockedSyncWhoseConditionFailedFinishesAndFreesItsLock() throws Exception {
        host.open("actions.wire");
        host.tap("taptwice");
        WireHost.waitFor(() -> "once".equals(host.text("out")));
    }

    @Test
    public void purchaseAnswersUnpaid() throws Exception {
        host.startClient();
        host.bindUnpaidStore("sku.gold");
        host.show("actions.wire");
        host.tap("tapbuy");
        WireHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "User pressed back or canceled a dialog.".equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertNotEquals("paid", host.text("out"));
    }

    /** Writes properties as the XML the app reads its rwconfig.properties and update answers from. */
    private static void writeXml(File file, String... keyValues) throws IOException {
        file.getParentFile().mkdirs();
        Properties properties = new Properties();
        for (int i = 0; i + 1 < keyValues.length; i += 2)
            properties.setProperty(keyValues[i], keyValues[i + 1]);
        try (OutputStream out = new FileOutputStream(file)) {
            properties.storeToXML(out, null);
        }
    }

    /** Shows the wire with the content server stand-in, serving the folder, as the app's content store. */
    private void openWithStore(File served) throws Exception {
        content = new ContentServer(0, served).start();
        host.startClient();
        ApplicationContext.getInstance().setProperty("contentserver", content.url("").replaceAll("/$", ""));
        host.show("actions.wire");
    }

    @Test
    public void anIncludeConfiguredForReleaseChecksForAReleaseUpdate() throws Exception {
        // The app "tok" is on the device, set up for release; the store has a newer release of it.
        writeXml(new File(host.dir, "tok/rwconfig.properties"), "applicationId", "tok", "revision", "1", "mode", "release");
        Files.copy(new File(host.dir, "page1.wire").toPath(), new File(host.dir, "tok/inc.wire").toPath());
        File served = Files.createTempDirectory("store").toFile();
        writeXml(new File(served, "api/v3/buildservice/check/android/release/tok/1"), "alertNewVersionTitle", "A new version");
        openWithStore(served);
        host.tap("tapbundle");
        WireHost.waitFor(() -> host.find("title") != null);
        // Loading it again checks for an update of its release.
        host.tap("tapbundle");
        WireHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "A new version".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    @Test
    public void anIncludeWhoseDownloadLacksItsWireReportsIt() throws Exception {
        // The store's package of "tok" has the app's settings but not the wire the include names.
        File served = Files.createTempDirectory("store").toFile();
        writeXml(new File(served, "api/v3/buildservice/check/android/dev/tok/1"));
        writeXml(new File(served, "tok/rwconfig.properties"), "applicationId", "tok");
        openWithStore(served);
        ApplicationContext.getInstance().setProperty("logging", "yes");
        AppConfig.load();
        host.tap("tapbundle");
        // The package is downloaded and the include refreshed, which closes its progress dialog.
        WireHost.waitFor(() -> new File(host.dir, "tok/rwconfig.properties").isFile()
                && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        host.tap("tapbundle");
        WireHost.waitFor(() -> ShadowLog.getLogsForTag("Include").stream().anyMatch(l -> l.type == Log.ERROR && "inc.wire".equals(l.msg)));
    }
}
