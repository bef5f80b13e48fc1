/*
 * Stand-in for the platform server's message center: the notification messages it holds for each
 * user, which the client lists (GetNotificationList), reads one by one (GetNotification) and marks
 * read or deleted (MarkNotification). Messages come from messages.txt in the data directory and
 * from post(), which a sender (or a test) calls before the push goes out.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.PlatformServer.Reply;
import server.PlatformServer.Request;

/**
 * messages.txt: one message a line,
 *   user|id|status|sender|subject|text|date|priority|app|promolevel|environment|params
 * status U (unread), R (read) or D (deleted); date yyyyMMddHHmmss (UTC); priority 1 for high.
 */
public class MessageCenter {
    /** The separator the client's Protocol.delimiterChar() uses with a current server. */
    static final char DELIMITER = 0x4;

    static final class Message {
        String user, id, status, sender, subject, text, date, priority, app, promoLevel, environment, params;
    }

    private final File dir;
    private List<Message> messages;

    public MessageCenter(File dir) {
        this.dir = dir;
    }

    public static boolean handles(String requestName) {
        return requestName.equals("GetNotificationList") || requestName.equals("GetNotification")
                || requestName.equals("MarkNotification");
    }

    private List<Message> messages() throws IOException {
        if (messages == null) {
            messages = new ArrayList<>();
            File file = new File(dir, "messages.txt");
            if (file.exists()) {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    if (line.trim().isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    String[] f = line.split("\\|", -1);
                    Message m = new Message();
                    m.user = f[0];
                    m.id = f[1];
                    m.status = f[2];
                    m.sender = f[3];
                    m.subject = f[4];
                    m.text = f[5];
                    m.date = f[6];
                    m.priority = f.length > 7 ? f[7] : "0";
                    m.app = f.length > 8 ? f[8] : "";
                    m.promoLevel = f.length > 9 ? f[9] : "";
                    m.environment = f.length > 10 ? f[10] : "";
                    m.params = f.length > 11 ? f[11] : "";
                    messages.add(m);
                }
            }
        }
        return messages;
    }

    /** Holds a new unread message for a user, as the server does before it sends the push. */
    public synchronized void post(String user, String id, String sender, String subject, String text, String date,
            boolean highPriority) throws IOException {
        Message m = new Message();
        m.user = user;
        m.id = id;
        m.status = "U";
        m.sender = sender;
        m.subject = subject;
        m.text = text;
        m.date = date;
        m.priority = highPriority ? "1" : "0";
        m.app = m.promoLevel = m.environment = m.params = "";
        messages().add(m);
    }

    /** The reply header's fields for a user: the newest message's date and the count of unread messages. */
    public synchronized String headerFields(String user) throws IOException {
        String newest = "";
        int unread = 0;
        for (Message m : messages()) {
            if (m.user.equalsIgnoreCase(user) && !m.status.equals("D")) {
                newest = m.date.compareTo(newest) > 0 ? m.date : newest;
                unread += m.status.equals("U") ? 1 : 0;
            }
        }
        return "NOTIF^" + newest + "|NMNEW^" + unread + "|";
    }

    /** Sets a message's status, as the user's other devices or the portal do. */
    public synchronized void mark(String id, String status) throws IOException {
        Message m = find(null, id);
        if (m != null) {
            m.status = status;
        }
    }

    /** The status the server holds for a message, or null when it has none. */
    public synchronized String statusOf(String id) throws IOException {
        Message m = find(null, id);
        return m == null ? null : m.status;
    }

    private Message find(String user, String id) throws IOException {
        for (Message m : messages()) {
            if (m.id.equals(id) && (user == null || m.user.equalsIgnoreCase(user))) {
                return m;
            }
        }
        return null;
    }

    /** Answers a message-center request from a signed-in user. */
    public synchronized Reply handle(Request request, String user) throws IOException {
        switch (request.name()) {
            case "GetNotificationList": {
                // The client reads what follows the first '^': id DELIMITER status, joined by '+'.
                StringBuilder sb = new StringBuilder("LIST^");
                for (Message m : messages()) {
                    if (m.user.equalsIgnoreCase(user) && !m.status.equals("D")) {
                        if (sb.length() > 5) {
                            sb.append('+');
                        }
                        sb.append(m.id).append(DELIMITER).append(m.status);
                    }
                }
                return Reply.text(sb.toString());
            }
            case "GetNotification": {
                Message m = find(user, request.get("ID"));
                if (m == null || m.status.equals("D")) {
                    return Reply.error("ServerError", "No such message: " + request.get("ID"));
                }
                return Reply.text("SENDER^" + m.sender + "|SUBJ^" + quote(m.subject) + "|MSG^" + quote(m.text)
                        + "|ST^" + m.status + "|HP^" + m.priority + "|APP^" + m.app + "|PL^" + m.promoLevel
                        + "|ENV^" + m.environment + "|PARMS^" + m.params + "|DATE^" + m.date + "|");
            }
            default: {
                // MarkNotification: ID, ST (R read, D deleted), TR (the client's time stamp)
                Message m = find(user, request.get("ID"));
                if (m == null) {
                    return Reply.error("ServerError", "No such message: " + request.get("ID"));
                }
                m.status = request.get("ST");
                return Reply.text("");
            }
        }
    }

    /** Quoted the way the client's UserAction.unquote reads it back, so '|' may stand in the text. */
    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
