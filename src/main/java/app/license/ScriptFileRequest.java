/*
 * Requests one script or app file by name, sent as SCN.
 */
package app.license;

public final class ScriptFileRequest extends Message2 {
    private String scriptName;

    public ScriptFileRequest(CommService messageCode, String scriptName, boolean useScriptFileOldMessage) {
        // The flag selects GetScriptFileOld for legacy servers and GetAppFile otherwise.
        super(useScriptFileOldMessage ? RequestCode.GetScriptFileOld : RequestCode.GetAppFile, messageCode, false);
        this.scriptName = scriptName;
    }

    @Override
    protected String buildBody() {
        StringBuilder message = new StringBuilder();
        appendField("SCN", scriptName, message);
        return message.toString();
    }
}
