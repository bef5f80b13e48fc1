/*
 * Sends a captured signature, with its file name and two date strings, as the FN, D1, D2 and SG
 * fields.
 */
package app.license;

public final class SignatureCaptureRequest extends Message2 {
    private String fileName;
    private String date1;
    private String date2;
    private String signature;

    /**
     * The dates are stored and sent as the strings given; no parsing or formatting happens here.
     */
    public SignatureCaptureRequest(CommService messageCode, String fileName, String date1, String date2, String signature) {
        super(RequestCode.SignatureCapture, messageCode, true);
        this.fileName = fileName;
        this.date1 = date1;
        this.date2 = date2;
        this.signature = signature;
    }

    @Override
    protected String buildBody() {
        StringBuilder message = new StringBuilder();
        appendField("FN", fileName, message);
        appendField("D1", date1, message);
        appendField("D2", date2, message);
        // No record separator is appended after the fields.
        appendField("SG", signature, message);
        return message.toString();
    }
}
