/*
 * Sends a single required PRM field under NextWorldRefreshTokens with an acknowledgement
 * requested; unlike the location, payment, notification and output bodies, no 0x1E follows it.
 */
package app.license;

public final class ParameterMessage extends Message2 {

    private String parameter;

    public ParameterMessage(CommService commService, String parameter) {
        super(RequestCode.NextWorldRefreshTokens, commService, true);
        this.parameter = parameter;
    }

    protected String buildBody() {
        StringBuilder packedData = new StringBuilder();
        appendField("PRM", parameter, packedData);
        return packedData.toString();
    }
}
