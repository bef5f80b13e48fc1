/*
 * Requests a batch of one-time tokens for a device: DID carries the device id and DTC the number
 * wanted.
 */
package app.license;

public class OneTimeTokensRequest extends Message2 {
    private String deviceId;
    private int count;

    public OneTimeTokensRequest(CommService messageCode, int count, String deviceId) {
        super(RequestCode.GetOneTimeDOMOTokens, messageCode);
        this.count = count;
        this.deviceId = deviceId;
    }

    @Override
    protected String buildBody() {
        StringBuilder message = new StringBuilder();

        appendField("DID", deviceId, message);
        // The count goes as decimal text, so 5 becomes "5".
        appendField("DTC", String.valueOf(count), message);
        message.append('\u001e');
        return message.toString();
    }
}
