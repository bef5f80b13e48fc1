/*
 * Marks a notification by sending its id, new status and tracking reference as ID, ST and TR, then
 * the record separator. An exception during building yields a null body instead of a partial one.
 */
package app.license;

public class MarkNotificationRequest extends Message2 {
    private String id, status, trackingRef;

    /**
     * The arguments are stored as given and are read only when buildBody runs.
     */
    public MarkNotificationRequest(CommService messageCode, String id, String status, String trackingRef) {
        super(RequestCode.MarkNotification, messageCode, true);
        this.id = id;
        this.status = status;
        this.trackingRef = trackingRef;
    }

    @Override
    protected String buildBody() {
        StringBuilder requestMessage = new StringBuilder();

        try {

            appendField("ID", id, requestMessage);
            appendField("ST", status, requestMessage);
            appendField("TR", trackingRef, requestMessage);
            requestMessage.append('\u001e');
        } catch (Exception exception) {
            return null;
        }
        return requestMessage.toString();
    }
}
