package app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.MessageCenter;
import server.PlatformServer;
import server.SignedIn;

/** The local message store follows the server's list when it syncs again. */
@RunWith(RobolectricTestRunner.class)
public class NotificationMessageStoreTest {

    private PlatformServer server;

    @Before
    public void signIn() throws Exception {
        server = SignedIn.alice();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void appDataWithAnUnclosedQuoteGivesNoParameters() {
        NotificationMessage message = new NotificationMessage("m1", "One", "a");
        message.setAppData("order~\"42");
        assertNull(message.parseParams());
    }

    @Test
    public void aSecondSyncTakesStatusChangesNewAndDeletedMessages() throws Exception {
        MessageCenter messages = server.getData().getMessages();
        messages.post("alice", "m1", "ops", "One", "a", "20261215070000", false);
        messages.post("alice", "m2", "ops", "Two", "b", "20261215080000", false);
        NotificationMessageStore store = new NotificationMessageStore();
        store.openWritableDb();
        store.loadMessages("alice");
        store.syncMessages();
        assertEquals(2, store.queryMessages("alice", SortOrder.Date, MessageFilter.All).size());

        // Meanwhile m1 was read and m2 deleted on another device, and m3 arrived.
        messages.mark("m1", "R");
        messages.mark("m2", "D");
        messages.post("alice", "m3", "ops", "Three", "c", "20261215090000", false);
        store.loadMessages("alice");
        store.syncMessages();

        List<String> shown = new ArrayList<>();
        for (NotificationMessage m : store.queryMessages("alice", SortOrder.Date, MessageFilter.All)) {
            shown.add(m.getId() + m.getStatus());
        }
        assertEquals(List.of("m3U", "m1R"), shown);
    }
}
