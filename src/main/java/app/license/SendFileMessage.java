/*
 * Announces a file upload under SendFileToServer: the body carries the required SFN name and FS
 * size in decimal, so a 2048-byte file gives FS^2048|, plus EMA^1| only when the file should be
 * emailed; no 0x1E closes it and no acknowledgement is requested.
 */
package app.license;

public final class SendFileMessage extends Message2 {

    public SendFileMessage(CommService commService, String name, long size, boolean sendByEmail) {
        super(RequestCode.SendFileToServer, commService, false);
        fileName = name;
        fileSize = size;
        this.sendByEmail = sendByEmail;
    }

    @Override
    protected String buildBody() {
        StringBuilder body = new StringBuilder();
        try {
            appendField("SFN", fileName, body);
            appendField("FS", Long.toString(fileSize), body);

            if (sendByEmail) {
                appendFlag("EMA", sendByEmail, body);
            }

            return body.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private String fileName;
    private long fileSize;
    private boolean sendByEmail;
}
