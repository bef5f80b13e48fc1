package session;

/**
 * Exception thrown when the server requires the user to acknowledge a message at login, kept
 * apart from the general LoginException.
 *
 * @see session.LoginException
 */

public class AcknowledgmentRequiredException extends Exception {
    public AcknowledgmentRequiredException(String message) {
        super(message);
    }
}
