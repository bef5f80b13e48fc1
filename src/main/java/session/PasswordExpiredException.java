/*
 * Signals an expired password; LoginAuthHelper catches it to offer a password change.
 */
package session;

public class PasswordExpiredException extends Exception {

	public PasswordExpiredException(String msg) {
		super(msg);
	}
}
