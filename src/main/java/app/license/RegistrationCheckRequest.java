package app.license;

/**
 * Asks the server whether a notification registration id is known for a device. The reply body is
 * "1" when it is.
 */
public final class RegistrationCheckRequest extends Message2 {
    private String registrationId;
    private String checkedDeviceId;

    public RegistrationCheckRequest(CommService commService, String registrationId, String deviceId) {
        super(RequestCode.NotificationRegistration, commService, false);
        this.registrationId = registrationId;
        this.checkedDeviceId = deviceId;
    }

    @Override
    protected String buildBody() {
        StringBuilder body = new StringBuilder();
        appendField("ANID", registrationId, body);
        appendField("CHKDEV", checkedDeviceId, body);
        body.append('\u001e');
        return body.toString();
    }
}
