/*
 * Lists every request the client can send, each with the wire name that Message2 writes into the
 * header's MSG field. Most wire names equal the constant name, but several differ, so senders must
 * use getWireName() rather than name() or toString().
 */
package app.license;

public enum RequestCode {
    /**
     * Sent as "PingUTC", unlike MessageType.PingUTC, whose wire name is "Ping".
     */
    PingUTC("PingUTC"),
    Download("Download"),
    FunctionCall("FunctionCall"),
    UserLogOn("UserLogOn"),
    UserChangePassword("UserChangePassword"),
    GetUserFile("GetUserFile"),
    GetUserFileDateTime("GetUserFileDateTime"),
    GetDeviceFile("GetDeviceFile"),
    GetDeviceFileDateTime("GetDeviceFileDateTime"),
    GetRolesFile("GetRolesFile"),
    GetRolesFileDateTime("GetRolesFileDateTime"),
    GetLangMainFile("GetLangMainFile"),
    GetLangMainFileDateTime("GetLangMainFileDateTime"),
    GetLangUserFile("GetLangUserFile"),
    GetLangUserFileDateTime("GetLangUserFileDateTime"),
    Connect("Connect"),
    TerminateUser("TerminateUser"),
    UnknownMessageType("UnknownMessageType"),
    UnhandledMessageType("UnhandledMessageType"),
    ElectronicSignature("ElectronicSignature"),
    LogOffUser("LogOffUser"),
    Output("Output"),
    GetAppFile("GetAppFile"),
    GetConfigValues("GetConfigValues"),
    GetDecisionTableFile("GetDecisionTableFile"),
    GetGlobalConfigElements("GetGlobalConfigElements"),
    GetAppList("GetAppList"),
    RequestDatabaseSync("RequestDatabaseSync"),
    RequestTableUpdate("RequestTableUpdate"),
    RequestFullUpdate("RequestFullUpdate"),
    GetEnvironmentList("GetEnvironmentList"),
    SignatureCapture("SignatureCapture"),
    SendEmail("SendEmail"),
    GetAssetListForApp("GetAssetListForApp"),
    GetAssetForApp("GetAssetForApp"),
    GetSecurityProfile("GetSecurityProfile"),
    GetSecurityProfileDateTime("GetSecurityProfileDateTime"),
    GetSpecifiedFile("GetSpecifiedFile"),
    GetSpecifiedFileDateTime("GetSpecifiedFileDateTime"),
    SendFileToServer("SendFileToServer"),
    GetPlatforms("GetPlatforms"),
    TableColumns("TableColumns"),
    GetOrgUnitFile("GetOrgUnitFile"),
    GetOrgUnitFileDateTime("GetOrgUnitFileDateTime"),
    LogPaymentTransaction("LogPaymentTransaction"),
    LogLocationData("LogLocationData"),
    LogPlatformMetrics("LogPlatformMetrics"),
    GetConfigFile("GetConfigFile"),
    GetConfigFileDateTime("GetConfigFileDateTime"),
    /**
     * The four ...Old constants send names without the Old suffix; GetScriptFileOld goes out as
     * MSG^GetScriptFile|.
     */
    GetScriptFileOld("GetScriptFile"),
    GetScriptListOld("GetScriptList"),
    GetAssetListForScriptOld("GetAssetListForScript"),
    GetAssetForScriptOld("GetAssetForScript"),
    SendNotification("SendNotification"),
    MarkNotification("MarkNotification"),
    GetNotificationList("GetNotificationList"),
    GetNotification("GetNotification"),
    NotificationRegistration("NotificationRegistration"),
    ServerVersion("ServerVersion"),
    /**
     * Sent on the wire as the short name "Ack".
     */
    Acknowledgement("Ack"),
    UpdateServerTable("UpdateServerTable"),
    GetOneTimeDOMOTokens("GetOneTimeDOMOTokens"),
    /**
     * Wire name uses "Url" in mixed case, the same text as MessageType.GetHelpURL's wire name.
     */
    GetHelpURL("GetHelpUrl"),
    GetOktasettingsByUserId("GetOktasettingsByUserId"),
    /**
     * Constant and wire name differ in the casing of "World", which is "world" when sent.
     */
    NextWorldRefreshTokens("NextworldRefreshTokens"),
    GetProfiles("GetProfiles"),
    GetSamlIdpSecuritySettings("GetSamlIdpSecuritySettings"),
    SendTempPasswordEmail("SendTempPasswordEmail");

    public String getWireName() {
        return wireName;
    }

    /**
     * Set only here, so each constant's wire name never changes.
     */
    RequestCode(String wireName) {
        this.wireName = wireName;
    }

    private String wireName;

}
