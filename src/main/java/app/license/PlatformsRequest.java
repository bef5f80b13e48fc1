/*
 * Asks for platform data for one platform name, sent as the single PLT field.
 */
package app.license;

public final class PlatformsRequest extends Message2 {
    private String platform;

    public PlatformsRequest(CommService messageCode, String platform) {
        super(RequestCode.GetPlatforms, messageCode, false);
        this.platform = platform;
    }

    @Override
    protected String buildBody() {
        StringBuilder message = new StringBuilder();

        try {
            appendField("PLT", platform, message);
        } catch (Exception exception) {
            return null;
        }

        return message.toString();
    }
}
