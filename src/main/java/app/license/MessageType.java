/*
 * Maps each server message name to a metric category and two flags. fromWireName and categoryOf
 * both look names up in one static map filled at class load, log unknown names at debug level, and
 * fall back to UnknownMessageType or its category. Lookups are case-sensitive, so only the exact
 * constant names and wire names resolve.
 */
package app.license;

import android.util.Log;

import app.core2.ActionType;

import java.util.HashMap;
import java.util.Map;

public enum MessageType {
    /**
     * Arguments are the wire name, the ActionType category, sessionRequired and retryable; every
     * constant here passes true for sessionRequired, and each ...DateTime check is not retryable
     * while its matching full fetch, where one exists, is.
     */
    AppActivityDuration("AppActivityDuration", ActionType.AppActivityTime, true, false),
    GetAppAsset("GetAppAsset", ActionType.AppRetrieval, true, true),
    GetAppFile("GetAppFile", ActionType.AppRetrieval, true, true),
    GetAppList("GetAppList", ActionType.UserLogon, true, true),
    GetAssetListForApp("GetAssetListForApp", ActionType.AppRetrieval, true, true),
    GetConfigFile("GetConfigFile", ActionType.UserLogon, true, true),
    GetConfigFileDateTime("GetConfigFileDateTime", ActionType.UserLogon, true, false),
    GetDeviceFile("GetDeviceFile", ActionType.UserLogon, true, true),
    GetDeviceFileDateTime("GetDeviceFileDateTime", ActionType.UserLogon, true, false),
    GetEnvironmentList("GetEnvironmentList", ActionType.DataReplication, true, true),
    GetFileAtPath("GetFileAtPath", ActionType.UserLogon, true, true),
    GetLangMainFile("GetLangMainFile", ActionType.UserLogon, true, true),
    GetLangMainFileDateTime("GetLangMainFileDateTime", ActionType.UserLogon, true, false),
    GetLangUserFile("GetLangUserFile", ActionType.UserLogon, true, true),
    GetLangUserFileDateTime("GetLangUserFileDateTime", ActionType.UserLogon, true, false),
    GetNotification("GetNotification", ActionType.Other, true, false),
    GetNotificationList("GetNotificationList", ActionType.Other, true, false),
    GetOrgUnitFile("GetOrgUnitFile", ActionType.UserLogon, true, true),
    GetOrgUnitFileDateTime("GetOrgUnitFileDateTime", ActionType.UserLogon, true, false),
    GetPlatforms("GetPlatforms", ActionType.UserLogon, true, true),
    GetRolesFile("GetRolesFile", ActionType.UserLogon, true, true),
    GetRolesFileDateTime("GetRolesFileDateTime", ActionType.UserLogon, true, false),
    GetSecurityProfile("GetSecurityProfile", ActionType.UserLogon, true, true),
    GetSecurityProfileDateTime("GetSecurityProfileDateTime", ActionType.UserLogon, true, false),
    GetSpecifiedFileDateTime("GetSpecifiedFileDateTime", ActionType.UserLogon, true, false),
    GetUserFile("GetUserFile", ActionType.UserLogon, true, true),
    GetUserFileDateTime("GetUserFileDateTime", ActionType.UserLogon, true, false),
    GetRequestStatus("GetRequestStatus", ActionType.UserLogon, true, false),
    LogLocationData("LogLocationData", ActionType.Other, true, true),
    LogOffUser("LogOffUser", ActionType.UserLogon, true, false),
    MarkNotification("MarkNotification", ActionType.Other, true, false),
    NotificationRegistration("NotificationRegistration", ActionType.UserLogon, true, false),
    Ping("Ping", ActionType.UserLogon, true, false),
    /**
     * PingUTC shares the wire name "Ping" with Ping; because Ping is declared first, looking up
     * "Ping" returns Ping, and only "PingUTC" reaches this constant.
     */
    PingUTC("Ping", ActionType.UserLogon, true, false),
    RequestDatabaseSync("RequestDatabaseSync", ActionType.DataReplication, true, true),
    RequestFullDBUpdate("RequestFullDbUpdate", ActionType.DataReplication, true, true),
    RequestTableUpdate("RequestTableUpdate", ActionType.DataReplication, true, true),
    ServerVersion("ServerVersion", ActionType.UserLogon, true, false),
    TableColumns("TableColumns", ActionType.DataReplication, true, false),
    TerminateUser("TerminateUser", ActionType.Other, true, false),
    UnknownMessageType("UnknownMessageType", ActionType.Other, true, false),
    UserChangePassword("UserChangePassword", ActionType.Other, true, false),
    UserLogOn("UserLogOn", ActionType.UserLogon, true, false),
    GetGlobalConfigElements("GetGlobalConfigElements", ActionType.UserLogon, true, true),
    GetDecisionTable("GetDecisionTable", ActionType.UserLogon, true, true),
    UpdateServerTable("UpdateServerTable", ActionType.Other, true, false),
    /**
     * Wire name differs in case from the constant: both "GetHelpURL" and "GetHelpUrl" resolve
     * here, but "GETHELPURL" does not.
     */
    GetHelpURL("GetHelpUrl", ActionType.Other, true, false);

    /**
     * Keys are toString() values, which for this enum are the constant names, plus each
     * getWireName() not already taken by an earlier constant. So both "RequestFullDBUpdate" and
     * "RequestFullDbUpdate" are found. The map is filled once at class load and only read afterwards.
     */
    private static final Map<String, MessageType> BY_NAME = new HashMap<>();
    static {
        // Constant names go in unconditionally, so a later constant's name would replace an
        // earlier wire name with the same text; wire names only fill keys still free.
        for (MessageType msgType : values()) {
            String nameStr = msgType.toString();
            BY_NAME.put(nameStr, msgType);
            if (!BY_NAME.containsKey(msgType.wireName)) {
                BY_NAME.put(msgType.wireName, msgType);
            }
        }
    }

    /**
     * Returns UnknownMessageType for any name not in the map, including null, which HashMap
     * accepts as a lookup key; "Ping" gives Ping, "pingutc" gives UnknownMessageType.
     */
    public static MessageType fromWireName(String name) {
        MessageType type = BY_NAME.get(name);
        if (type == null) {
            Log.d("AcmeCommMetric", "UnknownMessageType: " + name);
        }
        return (type != null) ? type : UnknownMessageType;
    }

    /**
     * Same lookup as fromWireName but returns the category; an unknown name yields
     * UnknownMessageType's category, ActionType.Other.
     */
    public static ActionType categoryOf(String name) {
        MessageType type = BY_NAME.get(name);
        if (type == null) {
            Log.d("AcmeCommMetric", "UnknownMessageType: " + name);
        }
        ActionType actionType = (type != null) ? type.category : null;
        return (actionType != null) ? actionType : UnknownMessageType.category;
    }


    public String getWireName() {
        return wireName;
    }

    public String getCategoryName() {
        return category.toString();
    }

    public boolean isSessionRequired() {
        return sessionRequired;
    }

    public boolean isRetryable() {
        return retryable;
    }

    /**
     * Fields are set only here, so each constant's wire name, category and flags are fixed for the
     * life of the program.
     */
    private MessageType(String wireName, ActionType category, boolean sessionRequired, boolean isRetryable) {
        this.wireName = wireName;
        this.category = category;
        this.sessionRequired = sessionRequired;
        this.retryable = isRetryable;
    }

    private String wireName;
    private ActionType category;
    private boolean sessionRequired;
    private boolean retryable;

}
