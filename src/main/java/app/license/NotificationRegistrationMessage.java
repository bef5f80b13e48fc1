/*
 * Registers a notification id with the server: the body is a single required ANID field closed by
 * 0x1E, sent under NotificationRegistration without requesting an acknowledgement.
 */
package app.license;

public class NotificationRegistrationMessage extends Message2 {

    public NotificationRegistrationMessage(CommService commService, String anid) {
        super(RequestCode.NotificationRegistration, commService, false);
        notificationId = anid;
    }

    protected String buildBody() {
        StringBuilder body = new StringBuilder();
        try {
            appendField("ANID", notificationId, body);
            body.append('\u001e');
            return body.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private String notificationId;
}
