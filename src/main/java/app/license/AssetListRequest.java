package app.license;

public final class AssetListRequest extends Message2 {
    private String scriptName;

    public AssetListRequest(MessageCode messageCode, String scriptName, boolean useAssetListForScriptOldMessage) {
        // The flag selects the older session code, and the body is the same either way.
        super(useAssetListForScriptOldMessage ? Session.GetAssetListForScriptOld : Session.GetAssetListForApp, messageCode, false);
        this.scriptName = scriptName;
    }

    @Override
    protected String buildBody() {
        StringBuilder message = new StringBuilder();
        appendField("SCN", scriptName, message);
        return message.toString();
    }
}
