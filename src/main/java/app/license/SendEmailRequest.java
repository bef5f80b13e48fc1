/*
 * Builds an email request: recipients, subject, text and two format flags form the first record,
 * and the attachments added through addAttachment form the second. Attachments must be added
 * before the body is built, because buildBody reads the list at that moment. Any exception while
 * building yields null.
 */
package app.license;

import java.util.Vector;

public final class SendEmailRequest extends Message2 {
    private String to;
    private String cc;
    private String bcc;
    private String subject;
    private String message;
    private Vector<String> attachments;
    private boolean isHtml;
    private boolean isPlainText;

    public SendEmailRequest(CommService messageCode, String to, String cc, String bcc, String subject, String message, boolean isHtml, boolean isPlainText) {
        super(RequestCode.SendEmail, messageCode, true);
        this.to = to;
        this.subject = subject;
        this.message = message;
        this.cc = cc;
        this.bcc = bcc;
        this.isHtml = isHtml;
        this.isPlainText = isPlainText;
        // The list starts empty, so buildBody can iterate over it without a null check.
        this.attachments = new Vector<String>();
    }

    @Override
    protected String buildBody() {
        StringBuilder messageBody = new StringBuilder();

        try {
            appendField("TO", to, messageBody);
            appendField("cc", cc, messageBody);
            appendField("bcc", bcc, messageBody);
            appendField("SBJ", subject, messageBody);
            appendField("MSG", message, messageBody);
            // isHtml is sent under hp and isPlainText under htm, and the cc and bcc tags are
            // lower-case as written here.
            appendFlag("hp", isHtml, messageBody);
            appendFlag("htm", isPlainText, messageBody);
            messageBody.append('\u001e');

            // Attachments are joined with Protocol.delimiterChar(), not '|'. An empty list
            // leaves an empty record.
            for(int n = 0; n < attachments.size(); n++) {
                if(n > 0) {
                    messageBody.append(Protocol.delimiterChar());
                }

                messageBody.append(attachments.elementAt(n));
            }
            messageBody.append('\u001e');
        } catch (Exception exception) {
            return null;
        }

        return messageBody.toString();
    }

    /**
     * Null attachments are dropped and never reach the joined record; duplicates are kept and sent
     * twice.
     */
    public void addAttachment(String attachment) {
        if(attachment != null) {
            this.attachments.addElement(attachment);
        }
    }
}
