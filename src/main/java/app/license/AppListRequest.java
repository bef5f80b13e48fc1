/*
 * Builds the body of the app list request: a single PLT field naming the client platform.
 */
package app.license;

import util.StringUtils;

public final class AppListRequest extends Message2 {
    public AppListRequest(CommService messageCode, boolean useScriptListOldMessage) {
        // When the flag is set, the legacy GetScriptListOld code is used instead of GetAppList;
        // the body is the same either way.
        super(useScriptListOldMessage ? RequestCode.GetScriptListOld : RequestCode.GetAppList, messageCode, false);
    }

    @Override
    protected String buildBody() {
        StringBuilder message = new StringBuilder();
        String environment = "";

        // A non-empty device version wins, and getEnvironment() is consulted only when no device
        // version is available.
        if(!StringUtils.isEmpty(getDeviceVersion())) {
            environment = getDeviceVersion();
        }
        if(StringUtils.isEmpty(environment)) {
            environment = getEnvironment();
        }
        appendField("PLT", environment, message);
        return message.toString();
    }
}
