/*
 * Asks for the asset list of one script, sent as the single SCN field; the flag switches between
 * the legacy and current request codes.
 */
package app.license;

public final class AssetListRequest extends Message2 {
    private String scriptName;

    public AssetListRequest(CommService messageCode, String scriptName, boolean useAssetListForScriptOldMessage) {
        // Legacy servers get GetAssetListForScriptOld; all others get GetAssetListForApp.
        super(useAssetListForScriptOldMessage ? RequestCode.GetAssetListForScriptOld : RequestCode.GetAssetListForApp, messageCode, false);
        this.scriptName = scriptName;
    }

    @Override
    protected String buildBody() {
        StringBuilder message = new StringBuilder();
        appendField("SCN", scriptName, message);
        return message.toString();
    }
}
