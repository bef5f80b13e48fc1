package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.view.DSIEditText;
import com.zebra.sdk.comm.BluetoothConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import app.cache.StorageLocation;
import app.drawing.FileStore;
import app.flow.FieldLayout;
import app.flow.RecordSet;
import app.flow.RecordTree;
import app.notifications.NotificationMessage;
import session.ClientSession;
import util.FileMode;

/** Flow steps of a running forms app (src/test/resources/forms), one job family per test. */
@RunWith(RobolectricTestRunner.class)
public class FlowStepsTest {

    @After
    public void stop() {
        RunningApp.stop();
    }

    private static void type(String control, String text) {
        DSIEditText.getEditText((ViewGroup) RunningApp.control(control)).setText(text);
    }

    private static void pressAndWait(String button, String control, String expected) {
        RunningApp.control(button).performClick();
        RunningApp.waitFor(() -> expected.equals(((TextView) RunningApp.control(control)).getText().toString()));
    }

    @Test
    public void filesAreFetchedMovedSentOpenedAndDeleted() throws Exception {
        RunningApp.launch("Files", "Src");
        server.PlatformServer server = MediaAppStart.startServer();
        try {
            MediaAppStart.signIn();
            byte[] page = Files.readAllBytes(new File(server.getData().getDir(), "files/OrderEntry.html").toPath());
            File local = new File(FileStore.getDirectory(AppMain.controller, StorageLocation.LOCAL));
            type("Src", "/a.html");
            type("Dst", "/b.html");
            pressAndWait("Get", "Out", "1");
            pressAndWait("Move", "Out", "2");
            assertArrayEquals(page, Files.readAllBytes(new File(local, "b.html").toPath()));
            pressAndWait("Send", "Out", "sent");
            assertArrayEquals(page, Files.readAllBytes(new File(server.getData().getDir(), "uploads/b.html").toPath()));
            pressAndWait("Open", "Out", "opened");
            Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertArrayEquals(page, RuntimeEnvironment.getApplication().getContentResolver()
                    .openInputStream(view.getData()).readAllBytes());
            pressAndWait("Del", "Out", "0");
        } finally {
            server.stop();
        }
    }

    @Test
    public void deletingByAPatternLeavesAFileThePatternDoesNotMatch() throws Exception {
        RunningApp.launch("Files", "Src");
        File kept = new File(FileStore.getDirectory(AppMain.controller, StorageLocation.LOCAL), "b.html");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), "page".getBytes("UTF-8"));
        // '?' stands for one more character, so "b.html?*" does not name b.html.
        type("Dst", "/b.html?*");
        pressAndWait("Del", "Out", "0");
        assertTrue(kept.exists());
    }

    @Test
    public void businessRuleDecidesTheBranch() throws Exception {
        RunningApp.launch("Rules", "Qty");
        type("Qty", "12");
        pressAndWait("Go", "Out", "10% off");
        type("Qty", "3");
        pressAndWait("Go", "Out", "full price");
    }

    @Test
    public void localDatabaseTableIsReplicatedFilledAndRead() throws Exception {
        RunningApp.launch("Sql", "Item");
        server.PlatformServer server = MediaAppStart.startServer();
        try {
            type("Item", "apple");
            pressAndWait("Add", "Out", "Local DataBase Does not exist. Please replicate DB");
            MediaAppStart.signIn();
            pressAndWait("Sync", "Out", "ready");
            pressAndWait("Add", "Out", "1");
            type("Item", "pear");
            pressAndWait("Add", "Out", "1");
            type("Item", "banana");
            pressAndWait("Upd", "Out", "1");
            pressAndWait("List", "Out", "2 banana");
            pressAndWait("Pull", "Out", "2 Apple");
        } finally {
            server.stop();
        }
    }

    @Test
    public void childTableRecordsSurviveReopeningTheTable() throws Exception {
        RunningApp.launch("Table", "Item");
        ClientSession session = AppMain.controller;
        FieldLayout layout = FieldLayout.parse(session, "n=Name~t=s~l=10;n=Lines~t=t;n=Sku~t=s~l=5;t=e");
        RecordSet orders = openTable(session, layout);
        assertTrue(orders.children.get("Lines").addRecord(session, "Aapple"));
        assertTrue(orders.close(session));
        assertEquals(1, openTable(session, layout).children.get("Lines").recordCount);
    }

    @Test
    public void flushOfATableWhoseFileCannotBeWrittenFails() throws Exception {
        RunningApp.launch("Table", "Item");
        ClientSession session = AppMain.controller;
        RecordSet orders = openTable(session, FieldLayout.parse(session, "n=Name~t=s~l=10"));
        assertTrue(orders.addRecord(session, "Aapple"));
        // A folder stands where the table's file is written.
        File data = new File(FileStore.getFullPath(session, session.dataFolder + "/orders.tab", StorageLocation.OTHER));
        data.delete();
        new File(data, "x").mkdirs();
        assertFalse(orders.flushRecordSet(session));
    }

    private static RecordSet openTable(ClientSession session, FieldLayout layout) {
        RecordSet table = new RecordSet(layout);
        table.baseName = "orders";
        table.fileExt = "tab";
        table.createMode = FileMode.OpenOrCreate;
        assertTrue(table.openFile(session, RecordSet.StorageMode.file));
        return table;
    }

    @Test
    public void objectRecordIsAppendedUnderAnEmptyNestedList() throws Exception {
        RunningApp.launch("Table", "Item");
        ClientSession session = AppMain.controller;
        RecordTree tree = new RecordTree(FieldLayout.parse(session, "n=Id~t=s~l=5;n=Lines~t=t;n=Parts~t=t;n=No~t=s~l=3;t=e;t=e"));
        session.appState.attributes.put("ord", tree.getRecordMap("ord"));
        Map<String, Object> part = new LinkedHashMap<>();
        part.put("ord.Lines.Parts.No", "7");
        tree.appendRecord(session, "ord.Lines.Parts", part);
        List<?> lines = (List<?>) ((Map<?, ?>) session.appState.attributes.get("ord")).get("ord.Lines");
        assertEquals(Collections.singletonList(part), ((Map<?, ?>) lines.get(0)).get("ord.Lines.Parts"));
    }

    @Test
    public void emailIsQueuedAndSentToTheServer() throws Exception {
        RunningApp.launch("Mail", "To");
        server.PlatformServer server = MediaAppStart.startServer();
        try {
            MediaAppStart.signIn();
            type("To", "bob@example.com");
            type("Body", "2 boxes & 1 crate");
            pressAndWait("Send", "Out", "sent");
            File mail = new File(server.getData().getDir(), "mail/bob@example.com.txt");
            RunningApp.waitFor(mail::isFile);
            assertEquals("To: bob@example.com\nSubject: Order confirmed\n\n2 boxes & 1 crate\n",
                    new String(Files.readAllBytes(mail.toPath())));
        } finally {
            server.stop();
        }
    }

    @Test
    public void emailWithoutSubjectIsQueued() throws Exception {
        RunningApp.launch("Mail", "To");
        type("To", "carol@example.com");
        type("Body", "call me");
        pressAndWait("Note", "Out", "queued");
    }

    @Test
    public void queuedRecordThatCannotBeSentIsNotReportedSent() throws Exception {
        RunningApp.launch("Mail", "To");
        ClientSession session = AppMain.controller;
        // A mark-notification record with only the first of its three fields.
        assertTrue(session.addTransRecordText(0, "TYPE:M|SITM:n1|SENV:DEV|SVER:1.0|SPRO:PROD|", "m1", null));
        assertFalse(session.sendRecords());
        assertEquals(1, session.queueCount);
    }

    @Test
    public void csvAndCustomApiStepsTakeTheirUnsupportedBranch() throws Exception {
        RunningApp.launch("Export", "Out");
        pressAndWait("Go", "Out", "no CSV export, no CSV import, no custom API");
    }

    @Test
    public void labelIsPrintedOnThePickedPrinter() throws Exception {
        RunningApp.launch("Print", "Item");
        server.PlatformServer server = MediaAppStart.startServer();
        try {
            MediaAppStart.signIn();
            type("Item", "apple");
            pressAndWait("Print", "Out", "no printer");
            // The label format came from the stand-in's repository by its name.
            File repository = new File(FileStore.getDirectory(AppMain.controller, StorageLocation.REPOSITORY));
            assertArrayEquals(Files.readAllBytes(new File(server.getData().getDir(), "repository/label.zpl").toPath()),
                    Files.readAllBytes(new File(repository, "label.zpl").toPath()));

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
            shadowOf(printer).setName("Label printer");
            shadowOf(printer).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                    ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.Major.IMAGING)));
            shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
            RunningApp.control("Print").performClick();
            RunningApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            RunningApp.waitFor(() -> "printed".equals(((TextView) RunningApp.control("Out")).getText().toString()));
            assertEquals("^XA^FDapple^FS^XZ\r\n^XA^FDapple^FS^XZ\r\n", new String(BluetoothConnection.sentTo("00:11:22:33:44:55")));
        } finally {
            server.stop();
        }
    }

    @Test
    public void locationFixIsCapturedIntoTheForm() throws Exception {
        ClientAppScreenImpl screen = RunningApp.launch("Where", "Out");
        LocationManager manager = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        RunningApp.control("Fix").performClick();
        RunningApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.25);
        location.setLongitude(16.5);
        location.setAccuracy(12f);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
        RunningApp.waitFor(() -> "48.25 16.5".equals(((TextView) RunningApp.control("Out")).getText().toString()));
    }

    @Test
    public void notificationIsSentToTheRecipientAndMarkedRead() throws Exception {
        RunningApp.launch("Notify", "To");
        server.PlatformServer server = MediaAppStart.startServer();
        try {
            MediaAppStart.signIn();
            type("To", "alice");
            pressAndWait("Send", "Out", "sent");
            ArrayList<NotificationMessage> inbox = new ArrayList<>();
            AppMain.controller.commClient.getNotificationList(inbox, new ArrayList<>());
            NotificationMessage sent = inbox.get(inbox.size() - 1);
            AppMain.controller.commClient.getNotification(sent);
            assertEquals("Stock low", sent.getSubject());
            assertEquals("Pears: 3 left", sent.getText());
            assertEquals("alice", sent.getSender());
            type("Mid", sent.getId());
            pressAndWait("Read", "Out", "read");
            assertEquals("R", server.getData().getMessages().statusOf(sent.getId()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void helpStepShowsTheServersPageAndAnUnknownPageTakesTheErrorBranch() throws Exception {
        ClientAppScreenImpl screen = RunningApp.launch("Help", "Topic");
        server.PlatformServer server = MediaAppStart.startServer();
        try {
            MediaAppStart.signIn();
            Intent[] started = new Intent[1];
            HelpURLActivity help = showHelp(screen, "OrderEntry", started);
            WebView web = help.findViewById(R.id.helpurl_webview);
            RunningApp.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
            assertEquals("Help", ((TextView) help.findViewById(R.id.helpurl_title_textview)).getText().toString());
            assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith("/help/OrderEntry.html"));
            help.findViewById(R.id.helpurl_close_imageview).performClick();
            returnHelp(screen, help, started[0], "shown");
            help = showHelp(screen, "NoSuchTopic", started);
            RunningApp.waitFor(help::isFinishing);
            returnHelp(screen, help, started[0], "no help");
        } finally {
            server.stop();
        }
    }

    /** Presses the help step's button and starts the HelpURLActivity it asked for (its intent in started[0]). */
    private static HelpURLActivity showHelp(ClientAppScreenImpl screen, String topic, Intent[] started) {
        type("Topic", topic);
        started[0] = null;
        RunningApp.control("Show").performClick();
        RunningApp.waitFor(() -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent().getClassName().equals(HelpURLActivity.class.getName())) {
                started[0] = next.intent;
            }
            return started[0] != null;
        });
        return Robolectric.buildActivity(HelpURLActivity.class, started[0]).setup().get();
    }

    /** Hands the finished help screen's result back to the app, as Android does, and waits for the branch taken. */
    private static void returnHelp(ClientAppScreenImpl screen, HelpURLActivity help, Intent started, String expected) {
        assertTrue(help.isFinishing());
        shadowOf(screen).receiveResult(started, shadowOf(help).getResultCode(), null);
        RunningApp.waitFor(() -> expected.equals(((TextView) RunningApp.control("Out")).getText().toString()));
    }
}
