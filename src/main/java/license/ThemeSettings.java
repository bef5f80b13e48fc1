package license;

import app.license.CommService;
import app.license.Message2;
import app.license.RequestCode;

/**
 * Carries a batch of platform metric records to the server (LogPlatformMetrics).
 */
public final class ThemeSettings extends Message2 {
    private String data;

    public ThemeSettings(CommService commService, String data) {
        super(RequestCode.LogPlatformMetrics, commService, false);
        this.data = data;
    }

    @Override
    protected String buildBody() {
        StringBuilder body = new StringBuilder();
        appendField("DATA", data, body);
        body.append('\u001e');
        return body.toString();
    }
}
