package app.nodes;

/**
 * Raised when a wire cannot be parsed or one of its nodes cannot be built.
 */
public class WireException extends Exception {

	public WireException(String message) {
		super(message);
	}

	public WireException(String message, Throwable cause) {
		super(message, cause);
	}
}
