/*
 * Stores strings in the current activity's private preferences, naming each entry from a key and a
 * subkey joined by a dash.
 */
package app.nodes;

import android.content.Context;
import android.content.SharedPreferences;

import app.wire.WireFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Persists globally accessible simple values.
 */
public class PreferencesStore {
	public static String getValue(String key, String subKey) {
		android.app.Activity currentActivity = WireFragment.getCurrentActivity();
		// Fails if no activity is current; a missing entry yields null.
		SharedPreferences prefs = currentActivity.getPreferences(Context.MODE_PRIVATE);
		String name = buildKey(key, subKey);
		return prefs.getString(name, null);
	}

	public static Map<String, String> getAllValues(String subKey) {
		android.app.Activity currentActivity = WireFragment.getCurrentActivity();
		SharedPreferences prefs = currentActivity.getPreferences(Context.MODE_PRIVATE);
		Map<String, ?> rawVals = prefs.getAll();
		Map<String, String> strVals = new HashMap<>();

		for (String key : rawVals.keySet()) {
			// Keeps entries whose stored name starts with subKey plus a dash, keyed by the full
			// stored name, with each value turned into a string.
			if (key.startsWith(subKey + "-")) {
				strVals.put(key, rawVals.get(key).toString());
			}
		}
		return strVals;
	}

	private static String buildKey(String key, String subKey) {
		// For example key "color" and subKey "theme" give "color-theme".
		return String.format("%s-%s", key, subKey);
	}

	public static void putValue(String key, String subKey, String value) {
		android.app.Activity currentActivity = WireFragment.getCurrentActivity();
		SharedPreferences prefs = currentActivity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(buildKey(key, subKey), value);
		// commit writes synchronously before returning.
		editor.commit();
	}
}
