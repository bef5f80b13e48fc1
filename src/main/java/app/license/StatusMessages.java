/*
 * Turns ResultCode values into user-facing text. getMessage covers log-on and licensing outcomes,
 * while getCommMessage also covers communication failures. Each looks up a localized string
 * through the code's message key and falls back to the CommUnknownStatus string for codes it does
 * not list. getStatusDetail returns raw descriptions, and toResultCode maps a code to the coarser
 * CommResult.
 */
package app.license;

import app.language.LanguageManager;
import util.StringUtils;

public class StatusMessages {
    /**
     * resultCode must not be null, because the switch dereferences it.
     */
    public static String getMessage(ResultCode resultCode) {
        String message;

        // OK yields an empty string without any lookup.
        if(resultCode == ResultCode.OK) {
            message = "";
        } else switch(resultCode) {
            case AllDeviceLicensesUsed:            // These are what we have localized
            case UnlicensedDeviceAndUnlicensedUser:
            case DuplicateDeviceID:
            case InvalidUserID:
            case DuplicateLicensedUser:
            case AzureUserPasswordExpired:
            case LicensedUserRequiredForMode:
            case LicensedDeviceRequiredForMode:
            case ClientServerNotSupportedWithLicenseMode:
            case UserDisabled:
            case DeviceDisabled:
            case UserNotAuthorized:
            case WebUserNotAllowed:
            case NoWebUserConnectionsAvailable:
            case NoDeviceConnectionsAvailable:

            case UserAccountLocked:
            case UserPasswordExpired:
            case UserAcknowledgmentRequired:
            case UserNotPresent:
            case OktaSettingsNotProper:
            case SamlSettingsNotProper:
            case UserBadPassword:
            case UnableToAuthenticate:
                // Every case listed above falls through to this lookup of the code's own message
                // key.
                message = LanguageManager.getMainString(resultCode.getMessageKey());
                break;
            default:
                // Any code not listed, such as CannotConnect, gets the generic unknown-status
                // text.
                message = LanguageManager.getMainString("CommUnknownStatus");
                break;
        }

        return message;
    }

    /**
     * Unlike getMessage, this also localizes connection, server and message errors such as
     * CannotConnect and CommTimeOut, but omits some log-on codes such as UserAccountLocked and
     * UserBadPassword; OK is not special-cased and falls to the default.
     */
    public static String getCommMessage(ResultCode resultCode) {
        String message;

        switch(resultCode) {
            case DuplicateDeviceID:            // These are what we have localized
            case InvalidUserID:
            case AllDeviceLicensesUsed:
            case DuplicateLicensedUser:
            case AzureUserPasswordExpired:
            case LicensedUserRequiredForMode:
            case ClientServerNotSupportedWithLicenseMode:
            case UnlicensedDeviceAndUnlicensedUser:
            case UserDisabled:
            case DeviceDisabled:
            case UserNotAuthorized:
            case UserNotPresent:
            case OktaSettingsNotProper:
            case SamlSettingsNotProper:
            case UnableToAuthenticate:
            case CannotConnect:
            case ServerError:
            case ClientProcessError:
            case IncompleteMessageNotSent:
            case ErrorReply:
            case MessageMismatch:
            case CommTimeOut:
               // Every case listed above falls through to this lookup of the code's own message
               // key.
               message = LanguageManager.getMainString(resultCode.getMessageKey());
               break;
            default:
                message = LanguageManager.getMainString("CommUnknownStatus");
                break;
        }

        return message;
    }

    /**
     * Matches on ordinal() rather than on named constants, so reordering ResultCode changes which
     * codes take which branch.
     */
    public static String getStatusDetail(ResultCode resultCode) {
        // Result codes listed by ordinal that have a description of their own
        int ordinal = resultCode.ordinal();
        // Every listed ordinal, across all three groups, returns the bare description.
        switch(ordinal) {
            case 10:
            case 9:
            case 13:
            case 5:
            case 6:
            case 7:
                return resultCode.getDescription();

            case 30:
            case 11:
            case 12:
            case 18:
            case 14:
                return resultCode.getDescription();

            case 37:
            case 3:
            case 4:
            case 2:
            case 1:
            case 21:
            case 20:
            case 19:
            case 0:
                return resultCode.getDescription();

            default:
                // Any other ordinal gets its description wrapped in the unknown-status template.
                return StringUtils.formatWithString("Unknown status: {0}", resultCode.getDescription());
        }
    }

    /**
     * Delegates to the CommResult that each ResultCode carries.
     */
    public static CommResult toResultCode(ResultCode resultCode) {
        return resultCode.getCommResult();
    }
}
