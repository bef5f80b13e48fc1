package app.license;

public final class ElectronicSignatureRequest extends Message2 {
    private String userName, password;

    public ElectronicSignatureRequest(CommService messageCode, String userName, String password) {
        super(RequestCode.ElectronicSignature, messageCode, false);
        this.userName = userName;
        this.password = password;
    }

    @Override
    protected String buildBody() {
        StringBuilder message = new StringBuilder();

        // Name and password go in one record, which ends with a record separator.
        appendField("VNAM", userName, message);
        appendField("VPWD", password, message);
        message.append('\u001e');
        return message.toString();
    }
}
