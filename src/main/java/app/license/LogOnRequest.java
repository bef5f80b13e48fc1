/*
 * Builds the user log-on body and maps single-character log-on error codes to result codes. The
 * password goes out only when no SSO token is present, and an acknowledgment only when one is
 * given. The record always closes with the record separator, even when both fields are left out.
 */
package app.license;

public final class LogOnRequest extends Message2 {
    private String password;
    private String acknowledgment;
    private String ssoToken;

    public LogOnRequest(CommService messageCode, String password, String ssoToken, String acknowledgment) {
        super(RequestCode.UserLogOn, true, messageCode, false);
        this.password = password;
        this.acknowledgment = acknowledgment;
        this.ssoToken = ssoToken;
    }

    @Override
    protected String buildBody() {
        StringBuilder messageBody = new StringBuilder();

        // With an SSO token the PWD field is left out; the token itself is not written into this
        // body.
        if(ssoToken == null) {
            appendField("PWD", password, messageBody);
        }
        if(acknowledgment != null) {
            appendField("ACK", acknowledgment, messageBody);
        }
        messageBody.append('\u001e');
        return messageBody.toString();
    }

    /**
     * Each constant pairs the character it is looked up by with the ResultCode it maps to.
     */
    public enum LogOnError {
        UserAccountLocked('1', ResultCode.UserAccountLocked),
        PasswordExpired('2', ResultCode.UserPasswordExpired),
        UserIdInvalid('3', ResultCode.InvalidUserID),
        PasswordInvalid('4', ResultCode.UserBadPassword),
        /**
         * A data source error maps to InvalidUserID, the same result as UserIdInvalid.
         */
        ErrorAccessingDataSource('5', ResultCode.InvalidUserID);

        private char code;
        private ResultCode resultCode;

        LogOnError(char code, ResultCode resultCode) {
            this.code = code;
            this.resultCode = resultCode;
        }

        /**
         * Scans the constants in order; an unmatched code such as '9' falls back to UserIdInvalid
         * instead of returning null.
         */
        public static LogOnError fromCode(char code) {
            LogOnError value;

            value = UserIdInvalid;
            for(LogOnError v : LogOnError.values()) {
                if(v.code == code) {
                    value = v;
                    break;
                }
            }

            return value;
        }

        public ResultCode getResultCode() {
            return resultCode;
        }

    }
}
