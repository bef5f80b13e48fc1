package app.license;

public final class SpecifiedFileRequest extends Message2 {
    private String fileName;

    public SpecifiedFileRequest(MessageCode messageCode, String fileName) {
        // Compress flag passed as true through the four-argument base constructor.
        super(Session.GetSpecifiedFile, true, messageCode, true);
        this.fileName = fileName;
    }

    @Override
    protected String buildBody() {
        StringBuilder message = new StringBuilder();

        // Any failure returns null, not a partial body.
        try {
            appendField("SFN", fileName, message);
        } catch (Exception exception) {
            return null;
        }

        return message.toString();
    }
}
