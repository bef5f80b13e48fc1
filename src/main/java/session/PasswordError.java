/*
 * Password-change failure reasons keyed by a single digit character from '0' to '9', each with a
 * message string. fromCode scans the values in declaration order and returns the match, or null
 * for any other character. For example, fromCode('6') returns OldPasswordInvalid while
 * fromCode('a') returns null.
 */
package session;

public enum PasswordError {

    LdapPolicyProblem('0', "LDAPPolicyProblem"),
    PasswordTooShort('1', "PasswordTooShort"),
    PasswordTooRecent('2', "PasswordRecentlyUsed"), 
    PasswordNotComplex('3', "PasswordNotComplex"), 
    PasswordContainsSpace('4', "PasswordContainsSpaces"), 
    ErrorAccessingDataSource('5', "ErrorAccessingDataSource"), 
    OldPasswordInvalid('6',"OldPasswordInvalid"),
    LdapDataError('7', "LDAPDataError"), 
    NoUserPermissionToChange('8', "NoPermissionToChange"), 
    SslRequiredToChange('9', "SSLRequiredToChange");

    private char code;
    private String message;

    private PasswordError(char code, String message) {
        this.code = code;
        this.message = message;
    }

    public static PasswordError fromCode(char code) {
        for (PasswordError value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }

    public String getMessage() {
        return this.message;
    }

}
