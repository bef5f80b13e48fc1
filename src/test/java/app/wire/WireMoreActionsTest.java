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
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.core.ApplicationContext;
import app.util2.FileUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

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

    @Test
    public void downloadFetchesAPackageFromTheContentStore() throws Exception {
        File served = Files.createTempDirectory("store").toFile();
        new File(served, "pack").mkdirs();
        Files.write(new File(served, "pack/extra.wire").toPath(), "<wire/>".getBytes());
        content = new ContentServer(0, served).start();
        host.startClient();
        // sku.pack is not a store product: the content store hands it out without a purchase.
        host.bindUnpaidStore("sku.gold");
        // The app's setting points the content store at the stand-in.
        ApplicationContext.getInstance().setProperty("contentserver", content.url("").replaceAll("/$", ""));
        host.show("more.wire");

        host.tap("tapfetch");
        WireHost.waitFor(() -> "downloaded".equals(host.text("out")));
        File cache = FileUtils.getInstance().getStorage().getDownloadDir().getCacheDir();
        assertTrue(new File(cache, "pack/extra.wire").isFile());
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
}
