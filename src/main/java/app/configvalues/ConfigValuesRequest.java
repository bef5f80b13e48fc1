package app.configvalues;

import app.license.CommService;
import app.license.Message2;
import app.license.RequestCode;

/**
 * Requests the configuration values of one app (GetConfigValues); the reply is a file.
 */
public final class ConfigValuesRequest extends Message2 {
    private String app;

    public ConfigValuesRequest(CommService commService, String app) {
        super(RequestCode.GetConfigValues, commService, true);
        this.app = app;
    }

    @Override
    protected String buildBody() {
        StringBuilder body = new StringBuilder();
        appendField("APP", app, body);
        body.append('\u001e');
        return body.toString();
    }
}
