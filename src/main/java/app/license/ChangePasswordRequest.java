/*
 * Builds a password-change request that carries the current password as PWD and the replacement as
 * NEWPWD.
 */
package app.license;

public final class ChangePasswordRequest extends Message2 {
    private String password;
    private String newPassword;

    public ChangePasswordRequest(CommService messageCode, String password, String newPassword) {
        super(RequestCode.UserChangePassword, messageCode, false);
        this.password = password;
        this.newPassword = newPassword;
    }

    @Override
    protected String buildBody() {
        StringBuilder message = new StringBuilder();

        appendField("PWD", password, message);
        appendField("NEWPWD", newPassword, message);
        // The record separator closes the field record after both passwords.
        message.append('\u001e');
        return message.toString();
    }
}
