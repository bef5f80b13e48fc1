/*
 * Holds process-wide configuration flags and keys, read from the shared ApplicationContext
 * properties into static fields. load() fills every field in one pass through the read helpers,
 * and the getters only return what the last load() stored, so reads before load() see the field
 * initializers. Lookups differ by helper: string keys are tried lowercased first, while booleans
 * and the log level use the key as given.
 */
package app.wire;

import app.core.ApplicationContext;
import app.util2.Logger;

public class AppConfig {
	private final static ApplicationContext properties = ApplicationContext.getInstance();

	private static boolean loggingEnabled = true;
	/**
	 * Smaller numbers are more verbose: 2 for verbose up to 6 for error, and 999 when logging is
	 * disabled.
	 */
	private static int logLevel = 999;
	private static String mode = "adhoc";
	private static String engineFriendlyName;
	private static String sfConsumerKey = "";
	private static String sfRedirectUri = "";
	private static String paypalSandboxKey = "";
	private static String paypalProductionKey = "";
	private static boolean useRhino = true;
	private static boolean debugHttpConnections = false;
	private static boolean warningOverride = true;
	private static boolean customMode = false;
	private static boolean debugLayouts = false;
	private static String youtubeDeveloperKey = "";

	private static boolean hasCustomMode() {
		String myMode = properties.getProperty("mode");
		// Only a missing, empty or case-insensitive "adhoc" mode counts as not custom; for example
		// "staging" or "release" gives true.
		if (myMode == null || myMode.isEmpty() || myMode.equalsIgnoreCase("adhoc"))
			return false;
		else
			return true;
	}

	private static boolean readBoolean(String fieldName) {
		return readBooleanOr(fieldName, false);
	}

	private static boolean readBooleanOr(String fieldName, boolean defaultValue) {
		if (fieldName == null)
			return defaultValue;

		String value = properties.getProperty(fieldName);
		if (value == null || value.isEmpty())
			return defaultValue;

		// Only "true" or "yes" in any case gives true; any other non-empty text such as "1" or
		// "on" gives false, not the default.
		return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value);
	}

	public static String getEngineFriendlyName() {
		return engineFriendlyName;
	}

	public static int getLogLevel() {
		return logLevel;
	}

	private static int parseLogLevel(String fieldName) {
		// Depends on loggingEnabled, so load() must read "logging" before calling this.
		if (!isLoggingEnabled())
			return 999;

		String value = properties.getProperty(fieldName);
		if ("verbose".equalsIgnoreCase(value)) {
			return 2;
		} else if ("debug".equalsIgnoreCase(value)) {
			return 3;
		} else if ("info".equalsIgnoreCase(value)) {
			return 4;
		} else if ("warn".equalsIgnoreCase(value)) {
			return 5;
		} else if ("error".equalsIgnoreCase(value)) {
			return 6;
		} else {
			// Also reached when the key is absent, since equalsIgnoreCase(null) is false, so a
			// missing loglevel logs this warning and yields 2.
			Logger.warnFormat("RWConfig", "Invalid log level in rwconfig.properties file (%s).  Must be either 'verbose', 'debug', 'info', 'warn', or 'error'.  Defaulting to 'verbose'.", value);
			return 2;	
		}
	}

	private static String readString(String fieldName) {
		return readStringOr(fieldName, "");
	}
	private static String readStringOr(String fieldName, String defaultValue) {
		if (fieldName == null)
			return defaultValue;

		// Tries the lowercased key first, e.g. "paypalsandboxkey", and falls back to the exact key
		// only when that lookup returns null.
		String value = properties.getProperty(fieldName.toLowerCase());
		// A "production" value under the lowercased key is returned as "release"; isProduction
		// accepts both spellings.
		if (value != null && value.equalsIgnoreCase("production"))
			value = "release";

		if (value == null)
			value = properties.getProperty(fieldName);

		// An empty stored value is returned as is, not replaced by the default.
		return (value != null) ? value : defaultValue;
	}

	public static String getYoutubeDeveloperKey() {
		return youtubeDeveloperKey;
	}

	public static void load() {
		// Order matters here: parseLogLevel reads loggingEnabled, so "logging" has to be loaded
		// first.
		loggingEnabled = readBoolean("logging");
		logLevel = parseLogLevel("loglevel");
		mode = readStringOr("mode", "adhoc");
		engineFriendlyName = readStringOr("engine_friendly_name", "1.5 Local beta build");
		sfConsumerKey = readString("sfconsumerkey");
		sfRedirectUri = readString("sfredirecturi");
		paypalSandboxKey = readString("paypalSandboxKey");
		paypalProductionKey = readString("paypalProductionKey");
		useRhino = readBooleanOr("userhino", false);
		debugHttpConnections = readBooleanOr("debughttpconnections", false);
		warningOverride = readBooleanOr("warningoverride", false);
		customMode = hasCustomMode();
		youtubeDeveloperKey = readString("youtubedeveloperkey");
		debugLayouts = readBooleanOr("debuglayouts", false);
	}

	public static boolean isDebugHttpConnections() {
		return debugHttpConnections;
	}

	public static boolean isDebugLayouts() {
		return debugLayouts;
	}

	public static boolean isLoggingEnabled() {
		return loggingEnabled;
	}

	public static boolean isProduction() {
		return "production".equalsIgnoreCase(mode) || "release".equalsIgnoreCase(mode);
	}

	public static boolean isUseRhino() {
		return useRhino;
	}

	public static boolean isCustomMode() {
		return customMode;
	}
}
