package app.license;

/**
 * Outcome of a request to the platform server. Each code carries the language key of its user
 * message, a plain description and the coarse CommResult it maps to. An error reply names the code
 * as its first '^' field (the constant name), which fromMessage maps back.
 */
public enum ResultCode {
    OK("", "OK", CommResult.Success),
    CannotConnect("CantConnectToServer", "Cannot connect to the server", CommResult.CommFailure),
    ServerError("ServerError", "Server error", CommResult.CommFailure),
    ClientProcessError("ClientProcessError", "Client processing error", CommResult.CommFailure),
    IncompleteMessageNotSent("IncompleteMsgNotSent", "Incomplete message not sent", CommResult.CommFailure),
    ErrorReply("ErrorReply", "Error reply", CommResult.CommFailure),
    MessageMismatch("MessageMismatch", "Reply does not match the request", CommResult.CommFailure),
    CommTimeOut("CommTimeOut", "Communication timed out", CommResult.CommFailure),
    SocketError("SocketError", "Socket error", CommResult.CommFailure),
    UnrecognizedMessage("UnrecognizedMessage", "Unrecognized message", CommResult.CommFailure),
    UnhandledMessage("UnhandledMessage", "Unhandled message", CommResult.CommFailure),
    OutOfMemory("OutOfMemory", "Out of memory", CommResult.CommFailure),
    InvalidUserID("InvalidUserID", "Invalid user ID", CommResult.Rejected),
    UserBadPassword("InvalidPassword", "Invalid password", CommResult.Rejected),
    UserAccountLocked("UserAccountLocked", "User account locked", CommResult.Rejected),
    UserPasswordExpired("PasswordExpired", "Password expired", CommResult.Rejected),
    UserAcknowledgmentRequired("Acknowledgement", "Acknowledgement required", CommResult.Rejected),
    UserDisabled("UserDisabled", "User disabled", CommResult.Rejected),
    UserNotAuthorized("UserNotAuthorized", "User not authorized", CommResult.Rejected),
    UserNotPresent("UserIsNotPresent", "User is not present", CommResult.Rejected),
    DuplicateDeviceID("DuplicateDeviceID", "Duplicate device ID", CommResult.Rejected),
    DuplicateLicensedUser("DuplicateLicensedUser", "Duplicate licensed user", CommResult.DuplicateLicensedUser),
    AllDeviceLicensesUsed("DeviceLicensesUsed", "All device licenses used", CommResult.Rejected),
    UnlicensedDeviceAndUnlicensedUser("UnlicensedUserNotAllowedOnUnlicensedDevice", "Unlicensed device and unlicensed user", CommResult.Rejected),
    LicensedUserRequiredForMode("LicensedUserRequired", "Licensed user required for mode", CommResult.Rejected),
    LicensedDeviceRequiredForMode("LicensedDeviceRequiredForMode", "Licensed device required for mode", CommResult.Rejected),
    ClientServerNotSupportedWithLicenseMode("ClientServerNotSupportedMode", "Client/server not supported with license mode", CommResult.Rejected),
    DeviceDisabled("DeviceDisabled", "Device disabled", CommResult.Rejected),
    WebUserNotAllowed("WebUserNotAllowed", "Web user not allowed", CommResult.Rejected),
    NoWebUserConnectionsAvailable("NoWebUserConnectionsAvailable", "No web user connections available", CommResult.Rejected),
    NoDeviceConnectionsAvailable("NoDeviceConnectionsAvailable", "No device connections available", CommResult.Rejected),
    AzureUserPasswordExpired("AzureUserPasswordExpired", "Azure user password expired", CommResult.Rejected),
    OktaSettingsNotProper("OktaSettingsNotProper", "Okta settings not proper", CommResult.Rejected),
    SamlSettingsNotProper("SamlIdpSecuritySettingsNotProper", "SAML settings not proper", CommResult.Rejected),
    UnableToAuthenticate("LoginInvalid", "Unable to authenticate", CommResult.Rejected),
    InvalidAuthorizationToken("InvalidAuthorizationToken", "Invalid authorization token", CommResult.Rejected),
    DeviceDbNotLicensed("DeviceDbNotLicensed", "Device database not licensed", CommResult.Rejected),
    PlatformNotExist("PlatformNotExist", "Platform does not exist", CommResult.Rejected);

    private final String messageKey;
    private final String description;
    private final CommResult commResult;

    ResultCode(String messageKey, String description, CommResult commResult) {
        this.messageKey = messageKey;
        this.description = description;
        this.commResult = commResult;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public String getDescription() {
        return description;
    }

    public CommResult getCommResult() {
        return commResult;
    }

    /**
     * Maps the code a server error reply names (the constant name, surrounding blanks ignored) to
     * its ResultCode; anything else gives fallback.
     */
    public static ResultCode fromMessage(String message, ResultCode fallback) {
        if (message == null) {
            return fallback;
        }
        String code = message.trim();
        for (ResultCode value : values()) {
            if (value.name().equals(code)) {
                return value;
            }
        }
        return fallback;
    }
}
