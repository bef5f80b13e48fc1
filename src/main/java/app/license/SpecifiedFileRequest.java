/*
 * Requests one named file, sent as SFN.
 */
package app.license;

public final class SpecifiedFileRequest extends Message2 {
    private String fileName;

    public SpecifiedFileRequest(CommService messageCode, String fileName) {
        // Uses the four-argument base constructor with true in both boolean positions.
        super(RequestCode.GetSpecifiedFile, true, messageCode, true);
        this.fileName = fileName;
    }

    @Override
    protected String buildBody() {
        StringBuilder message = new StringBuilder();

        try {
            appendField("SFN", fileName, message);
        } catch (Exception exception) {
            return null;
        }

        return message.toString();
    }
}
