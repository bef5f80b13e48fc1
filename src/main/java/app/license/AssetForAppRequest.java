/*
 * Requests one asset by name: the constructor picks the legacy or current request code, and
 * buildBody sends the name as the SAN field.
 */
package app.license;

public final class AssetForAppRequest extends Message2 {
    private String assetName;

    public AssetForAppRequest(CommService messageCode, String assetName, boolean useAssetForScriptOldMessage) {
        // When the flag is set, GetAssetForScriptOld is used instead of GetAssetForApp.
        super(useAssetForScriptOldMessage ? RequestCode.GetAssetForScriptOld : RequestCode.GetAssetForApp, messageCode, true);
        this.assetName = assetName;
    }

    @Override
    protected String buildBody() {
        StringBuilder message = new StringBuilder();
        appendField("SAN", assetName, message);
        return message.toString();
    }
}
