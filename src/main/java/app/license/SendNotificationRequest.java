/*
 * Builds a notification send request as one record of tagged fields closed by the record
 * separator; an exception while building yields null instead of a partial body.
 */
package app.license;

public class SendNotificationRequest extends Message2 {
    private String recipientId, subject, message, app, payload, environment, recipientType, parameters;
    /**
     * highPriority is written as the HP flag through appendFlag, not as a text field.
     */
    private boolean highPriority;

    /**
     * The argument order matches the field order in buildBody, with highPriority placed right
     * after message.
     */
    public SendNotificationRequest(CommService messageCode, String recipientId, String subject, String message, boolean highPriority, String app, String payload, String environment, String recipientType, String parameters) {
        super(RequestCode.SendNotification, messageCode, true);
        this.recipientId = recipientId;
        this.subject = subject;
        this.message = message;
        this.highPriority = highPriority;
        this.app = app;
        this.payload = payload;
        this.environment = environment;
        this.recipientType = recipientType;
        this.parameters = parameters;
    }

    @Override
    protected String buildBody() {
        StringBuilder requestMessage = new StringBuilder();

        try {
            appendField("RECID", recipientId, requestMessage);
            appendField("SUBJ", subject, requestMessage);
            appendField("MSG", message, requestMessage);
            appendFlag("HP", highPriority, requestMessage);
            appendField("APP", app, requestMessage);
            appendField("PL", payload, requestMessage);
            appendField("ENV", environment, requestMessage);
            appendField("RECTYPE", recipientType, requestMessage);
            appendField("PARMS", parameters, requestMessage);
            requestMessage.append('\u001e');
        } catch (Exception exception) {
            return null;
        }
        return requestMessage.toString();
    }
}
