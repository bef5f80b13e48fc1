package app.prefs;

import android.content.SharedPreferences;

/**
 * Reads the device settings that decide what the login screen shows.
 */
public final class PreferenceHelper {

	/** Set to true to hide the communications settings icon on the login screen. */
	public static final String KEY_HIDE_COMM = "hidecommicon";

	private PreferenceHelper() {
	}

	public static boolean isCommVisible(SharedPreferences prefs) {
		return prefs == null || !prefs.getBoolean(KEY_HIDE_COMM, false);
	}
}
