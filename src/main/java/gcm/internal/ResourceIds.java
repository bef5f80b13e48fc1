package gcm.internal;

/**
 * A literal raw resource id, not tied to generated resource constants.
 */
public final class ResourceIds {
	// raw resource id
	public static final int resourceId = 2131755137;
}
