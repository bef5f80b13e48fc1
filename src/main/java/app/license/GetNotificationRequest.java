/*
 * Fetches one notification by its id, sent as the ID field followed by the record separator.
 */
package app.license;

public class GetNotificationRequest extends Message2 {
    private String id;

    public GetNotificationRequest(CommService messageCode, String id) {
        super(RequestCode.GetNotification, messageCode, false);
        this.id = id;
    }

    @Override
    protected String buildBody() {
        StringBuilder requestMessage = new StringBuilder();

        try {
            appendField("ID", id, requestMessage);
            requestMessage.append('\u001e');
        } catch (Exception exception) {
            return null;
        }
        return requestMessage.toString();
    }
}
