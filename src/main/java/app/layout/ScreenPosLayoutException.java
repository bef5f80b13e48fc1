package app.layout;

/**
 * Thrown when an attribute's screen position cannot be laid out; the attribute map logs it and
 * keeps the other attributes.
 */
public class ScreenPosLayoutException extends RuntimeException {

	public ScreenPosLayoutException(String reason) {
		super(reason);
	}
}
