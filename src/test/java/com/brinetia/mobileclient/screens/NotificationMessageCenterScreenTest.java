package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static server.SignedIn.idleUntil;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.brinetia.mobileclient.notifications.DSIFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.notifications.NotificationMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import server.MessageCenter;
import server.PlatformServer;
import server.SignedIn;

/** Push messages: Firebase delivers one, it shows as a notification and in the message center. */
@RunWith(RobolectricTestRunner.class)
public class NotificationMessageCenterScreenTest {

    private PlatformServer server;
    private MessageCenter messages;

    @Before
    public void signIn() throws Exception {
        server = SignedIn.alice();
        messages = server.getData().getMessages();
        AppMain.setUnreadMessageCount(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    private String status(String id) {
        try {
            return messages.statusOf(id);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> subjects(ListView list) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            shown.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.messageSubject))
                    .getText().toString());
        }
        return shown;
    }

    @Test
    public void pushIsNotifiedListedReadAndDeleted() throws Exception {
        messages.post("alice", "m1", "dispatch", "Shift change", "Report at gate 4", "20261215080000", false);
        RemoteMessage push = new RemoteMessage.Builder("server@fcm.googleapis.com").addData("badge", "1")
                .addData("notifId", "m1").addData("title", "Shift change").addData("text", "Report at gate 4").build();
        // Delivered as Firebase does: on the service's worker thread, the RECEIVE Intent with the message's
        // extras goes through handleIntent (zzc in firebase-messaging 20.1.5), which calls onMessageReceived.
        DSIFirebaseMessagingService service = Robolectric.buildService(DSIFirebaseMessagingService.class).create().get();
        Thread worker = new Thread(() -> service.zzc(push.toIntent().setAction("com.google.android.c2dm.intent.RECEIVE")));
        worker.start();
        worker.join();

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Shift change", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("m1", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("NOTIF_ID"));

        NotificationMessageCenterScreen center =
                Robolectric.buildActivity(NotificationMessageCenterScreen.class).setup().get();
        ListView list = center.findViewById(R.id.notification_list);
        idleUntil(() -> list.getCount() == 1);
        assertEquals(List.of("Shift change"), subjects(list));

        // Opening it shows the detail, which marks it read here and on the server.
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(center).getNextStartedActivity();
        NotificationMessageDetailScreen detail =
                Robolectric.buildActivity(NotificationMessageDetailScreen.class, open).setup().get();
        assertEquals("Report at gate 4", ((TextView) detail.findViewById(R.id.msg_detail_text)).getText().toString());
        idleUntil(() -> "R".equals(status("m1")));
        assertEquals("R", status("m1"));

        // Checking the row and choosing delete removes it from the list and from the server.
        CheckBox box = list.getAdapter().getView(0, null, list).findViewById(R.id.selectMessage);
        box.setChecked(true);
        center.onClick(box);
        assertTrue(center.actionMode.getMenu().performIdentifierAction(R.id.messageDelete, 0));
        idleUntil(() -> "D".equals(status("m1")) && list.getCount() == 0);
        assertEquals("D", status("m1"));
        assertEquals(0, list.getCount());
    }

    @Test
    public void aSelectedMessageMarkedReadAfterTheListReloadsShowsAsRead() throws Exception {
        messages.post("alice", "m1", "ops", "Newest", "a", "20261215090000", false);
        NotificationMessageCenterScreen center =
                Robolectric.buildActivity(NotificationMessageCenterScreen.class).setup().get();
        ListView list = center.findViewById(R.id.notification_list);
        idleUntil(() -> list.getCount() == 1);
        CheckBox box = list.getAdapter().getView(0, null, list).findViewById(R.id.selectMessage);
        box.setChecked(true);
        center.onClick(box);

        // A sort choice reloads the list while the message stays selected.
        Object shown = list.getAdapter().getItem(0);
        center.findViewById(R.id.ic_menu).performClick();
        center.onOptionsItemSelected(new RoboMenuItem(1));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idleUntil(() -> list.getAdapter().getItem(0) != shown);
        assertTrue(center.actionMode.getMenu().performIdentifierAction(R.id.markAsRead, 0));
        assertEquals("R", ((NotificationMessage) list.getAdapter().getItem(0)).getStatus());
    }

    @Test
    public void aPushBroadcastFromPlayServicesShowsItsNotification() throws Exception {
        // A high-priority push as Play services hands it over: an ordered, foreground RECEIVE broadcast to the
        // receivers the manifest declares. The service that one of them starts (from a worker thread) then
        // runs as the OS runs a started service.
        Application app = RuntimeEnvironment.getApplication();
        app.sendOrderedBroadcast(new RemoteMessage.Builder("server@fcm.googleapis.com").addData("badge", "1")
                .addData("notifId", "m2").addData("title", "Gate closed").addData("text", "Use gate 5").build()
                .toIntent().setAction("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND), null);
        idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class),
                started).create().startCommand(0, 1);

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        idleUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Gate closed", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Use gate 5", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aNotificationTapOpensItsMessageFromTheLastScreen() throws Exception {
        // The user left the app on the message center; a push arrives and its notification is tapped.
        ActivityController<NotificationMessageCenterScreen> last =
                Robolectric.buildActivity(NotificationMessageCenterScreen.class).setup().pause();
        messages.post("alice", "m1", "dispatch", "Shift change", "Report at gate 4", "20261215080000", false);
        Robolectric.setupService(DSIFirebaseMessagingService.class).onMessageReceived(
                new RemoteMessage.Builder("server@fcm.googleapis.com").addData("badge", "1").addData("notifId", "m1").build());
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        Robolectric.buildActivity(EntryActivity.class, tap).setup();

        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NotificationMessageCenterScreen.class.getName(), back.getComponent().getClassName());
        last.newIntent(back).resume();
        NotificationMessageDetailScreen detail = Robolectric.buildActivity(NotificationMessageDetailScreen.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        assertEquals("Report at gate 4", ((TextView) detail.findViewById(R.id.msg_detail_text)).getText().toString());
    }

    @Test
    public void theLauncherShowsTheAppListAfterANotifiedMessageIsRead() throws Exception {
        messages.post("alice", "m1", "dispatch", "Shift change", "Report at gate 4", "20261215080000", false);
        Robolectric.setupService(DSIFirebaseMessagingService.class).onMessageReceived(
                new RemoteMessage.Builder("server@fcm.googleapis.com").addData("badge", "1").addData("notifId", "m1").build());
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Robolectric.buildActivity(EntryActivity.class,
                shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent()).setup();
        // EntryActivity opens the app list, which opens the message's detail and closes; Back closes the detail.
        Robolectric.buildActivity(AppMainScreen.class, startedNext(AppMainScreen.class)).setup().pause().stop().destroy();
        ActivityController<NotificationMessageDetailScreen> detail = Robolectric.buildActivity(
                NotificationMessageDetailScreen.class, startedNext(NotificationMessageDetailScreen.class)).setup();
        assertEquals("Report at gate 4", ((TextView) detail.get().findViewById(R.id.msg_detail_text)).getText().toString());
        detail.get().onBackPressed();
        detail.pause().stop().destroy();

        // Opened again from the launcher, the app shows its app list.
        Robolectric.buildActivity(EntryActivity.class, new Intent(RuntimeEnvironment.getApplication(), EntryActivity.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        ActivityController<AppMainScreen> list =
                Robolectric.buildActivity(AppMainScreen.class, startedNext(AppMainScreen.class)).setup();
        list.get().finish(); // closed, so the next test's screens are in front
        list.pause().stop().destroy();
    }

    private static Intent startedNext(Class<?> screen) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void sortAndFilterChoicesReorderTheList() throws Exception {
        messages.post("alice", "m1", "ops", "Newest", "a", "20261215090000", false);
        messages.post("alice", "m2", "ops", "Urgent read", "b", "20261215080000", true);
        messages.post("alice", "m3", "ops", "Urgent unread", "c", "20261215070000", true);
        NotificationMessageCenterScreen center =
                Robolectric.buildActivity(NotificationMessageCenterScreen.class).setup().get();
        ListView list = center.findViewById(R.id.notification_list);
        idleUntil(() -> list.getCount() == 3);
        assertEquals(List.of("Newest", "Urgent read", "Urgent unread"), subjects(list));

        shadowOf(list).performItemClick(1);
        Robolectric.buildActivity(NotificationMessageDetailScreen.class, shadowOf(center).getNextStartedActivity())
                .setup();
        idleUntil(() -> "R".equals(status("m2")));

        center.findViewById(R.id.ic_menu).performClick();
        assertTrue(shadowOf(ShadowPopupMenu.getLatestPopupMenu()).isShowing());
        // Sort: the second choice is priority, newest first among equals.
        center.onOptionsItemSelected(new RoboMenuItem(1));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idleUntil(() -> subjects(list).get(0).startsWith("Urgent"));
        assertEquals(List.of("Urgent read", "Urgent unread", "Newest"), subjects(list));

        // Filter: the first choice keeps the unread ones.
        center.onOptionsItemSelected(new RoboMenuItem(2));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idleUntil(() -> list.getCount() == 2);
        assertEquals(List.of("Urgent unread", "Newest"), subjects(list));
    }
}
