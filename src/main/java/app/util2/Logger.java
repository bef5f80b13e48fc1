package app.util2;

import android.util.Log;

import java.util.IllegalFormatException;

import app.core.ApplicationContext;
import app.nodes.WireException;
import app.wire.AppConfig;
import app.wire.WireFragment;

/**
 * Writes every message both to ApplicationContext.logMessage and to logcat. Levels use the
 * android.util.Log constants, from VERBOSE 2 up to ERROR 6. A message passes when its level is at
 * least AppConfig.getLogLevel(). Example: with the level at WARN, debug and info are dropped and
 * warn passes.
 */
public class Logger {
	/**
	 * Captured at class load. Only the wtf methods read properties through it.
	 */
	private final static ApplicationContext log = ApplicationContext.getInstance();
	
	/**
	 * Log a debugging message.
	 * 
	 * @param tag
	 *            The name of the module to associate the message with.
	 * @param message
	 *            Any string. Conventionally, it carries debug information.
	 */
	public static void debug(String tag, String message) {
		// DEBUG is 3, so this returns early whenever the configured level is INFO or higher.
		if (!AppConfig.isLoggingEnabled() || AppConfig.getLogLevel() > Log.DEBUG)
			return;
		if (message == null)
			message = "";

		ApplicationContext.getInstance().logMessage(Log.DEBUG, tag, message, null);
		android.util.Log.d(tag, message);
	}

	public static void debugFormat(final String tag, final String message, final Object... pParams) {
		if (!AppConfig.isLoggingEnabled() || AppConfig.getLogLevel() > Log.DEBUG)
			return;
		
		String formattedMessage = formatMessage(message, pParams);
		ApplicationContext.getInstance().logMessage(Log.DEBUG, tag, formattedMessage, null);
		android.util.Log.d(tag, formattedMessage);
	}
	
	/**
	 * Logs an error.
	 * 
	 * @param tag
	 *            The name of the module to associate the message with.
	 * @param message
	 *            Any string. Conventionally, it carries error information.
	 */
	public static void error(String tag, String message) {
		// Error methods check only the enabled flag, never the level, so errors pass at any level.
		if (!AppConfig.isLoggingEnabled())
			return;
		
		if (message == null)
			message = "";

		ApplicationContext.getInstance().logMessage(Log.ERROR, tag, message, null);
		android.util.Log.e(tag, message);
	}

	public static void errorFormat(String tag, String message, final Object... pParams) {
		if (!AppConfig.isLoggingEnabled())
			return;
		
		String formattedMessage = formatMessage(message, pParams);
		ApplicationContext.getInstance().logMessage(Log.ERROR, tag, formattedMessage, null);
		android.util.Log.e(tag, formattedMessage);
	}

	/**
	 * Logs an exception.
	 * 
	 * @param tag
	 *            The name of the module to associate the message with.
	 * @param t
	 *            A throwable object.
	 * @param message
	 *            Any string. Conventionally, it carries error information.
	 */
	public static void errorWithThrowable(String tag, Throwable t, String message) {
		if (!AppConfig.isLoggingEnabled())
			return;
		
		if (message == null)
			message = "";

		ApplicationContext.getInstance().logMessage(Log.ERROR, tag, message, t);
		android.util.Log.e(tag, message, t);

	}

	public static void errorFormatWithThrowable(String tag, Throwable t, String message, final Object... pParams) {
		if (!AppConfig.isLoggingEnabled())
			return;
		
		String formattedMessage = formatMessage(message, pParams);
		ApplicationContext.getInstance().logMessage(Log.ERROR, tag, formattedMessage, t);
		android.util.Log.e(tag, formattedMessage, t);
	}

	/**
	 * A bad pattern or mismatched argument is not thrown to the caller. It is reported on the
	 * RWLog tag straight to logcat, regardless of the enabled flag, and the raw pattern comes back
	 * wrapped as "INVALID FORMAT: ...".
	 */
	private static String formatMessage(String message, final Object... pParams) {
		try {
			//Format message if string arguments are supplied
			return String.format(message, pParams);
		} catch (IllegalFormatException ex){
			android.util.Log.w("RWLog", "Invalid format!  " + ex.getMessage(), ex);
			return "INVALID FORMAT: " + message + ".";
		}
	}

	/**
	 * Logs an informational message.
	 * 
	 * @param tag
	 *            The name of the module to associate the message with.
	 * @param message
	 *            Any string. Conventionally, it carries information.
	 */
	public static void info(String tag, String message) {
		if (!AppConfig.isLoggingEnabled() || AppConfig.getLogLevel() > Log.INFO)
			return;
		if (message == null)
			message = "";

		ApplicationContext.getInstance().logMessage(Log.INFO, tag, message, null);
		android.util.Log.i(tag, message);
	}

	public static void infoFormat(String tag, String message, final Object... pParams) {
		if (!AppConfig.isLoggingEnabled() || AppConfig.getLogLevel() > Log.INFO)
			return;
		
		String formattedMessage = formatMessage(message, pParams);
		ApplicationContext.getInstance().logMessage(Log.INFO, tag, formattedMessage, null);
		android.util.Log.i(tag, formattedMessage);
	}

	/**
	 * Logs a verbose message.
	 * 
	 * @param tag
	 *            The name of the module to associate the message with.
	 * @param message
	 *            Any string. Conventionally, it carries information.
	 */
	public static void verbose(String tag, String message) {
		if (!AppConfig.isLoggingEnabled() || AppConfig.getLogLevel() > Log.VERBOSE)
			return;
		if (message == null)
			message = "";

		ApplicationContext.getInstance().logMessage(Log.VERBOSE, tag, message, null);
		android.util.Log.v(tag, message);
	}

	public static void verboseFormat(String tag, String message, final Object... pParams) {
		if (!AppConfig.isLoggingEnabled() || AppConfig.getLogLevel() > Log.VERBOSE)
			return;
		
		String formattedMessage = formatMessage(message, pParams);
		ApplicationContext.getInstance().logMessage(Log.VERBOSE, tag, formattedMessage, null);
		android.util.Log.v(tag, formattedMessage);
	}

	/**
	 * Logs a warning message.
	 * 
	 * @param tag
	 *            The name of the module to associate the message with.
	 * @param message
	 *            Any string. Conventionally, it carries information.
	 */
	public static void warn(String tag, String message) {
		if (!AppConfig.isLoggingEnabled() || AppConfig.getLogLevel() > Log.WARN)
			return;
		if (message == null)
			message = "";

		ApplicationContext.getInstance().logMessage(Log.WARN, tag, message, null);
		android.util.Log.w(tag, message);
	}

	public static void warnFormat(String tag, String message, final Object... pParams) {
		if (!AppConfig.isLoggingEnabled() || AppConfig.getLogLevel() > Log.WARN)
			return;
		
		String formattedMessage = formatMessage(message, pParams);
		ApplicationContext.getInstance().logMessage(Log.WARN, tag, formattedMessage, null);
		android.util.Log.w(tag, formattedMessage);
	}

	/**
	 * Logs a warning exception.
	 * 
	 * @param tag
	 *            The name of the module to associate the message with.
	 * @param t
	 *            A throwable object.
	 * @param message
	 *            Any string. Conventionally, it carries information.
	 */
	public static void warnWithThrowable(String tag, Throwable t, String message) {
		if (!AppConfig.isLoggingEnabled() || AppConfig.getLogLevel() > Log.WARN)
			return;
		
		ApplicationContext.getInstance().logMessage(Log.WARN, tag, message, t);
		android.util.Log.w(tag, message, t);
	}

	public static void warnFormatWithThrowable(String tag, Throwable t, String message, final Object... pParams) {
		// Gated only on the level, not on AppConfig.isLoggingEnabled().
		if (AppConfig.getLogLevel() > Log.WARN)
			return;
		
		String formattedMessage = formatMessage(message, pParams);
		ApplicationContext.getInstance().logMessage(Log.WARN, tag, formattedMessage, t);
		android.util.Log.w(tag, formattedMessage, t);
	}

	/**
	 * Logs an "impossible" condition. In dev and adhoc modes the error is
	 * also shown on the UI.
	 * 
	 * @param tag
	 *            The name of the module to associate the message with.
	 * @param message
	 *            Any string. Conventionally, it carries information.
	 */
	public static void wtf(String tag, String message) {
		// Ignores both the enabled flag and the level. In dev or adhoc mode it also puts the
		// current fragment into an error state and shows the message. The current fragment must
		// then be a WireFragment, or the cast throws.
		if (message == null)
			message = "";
		
		android.util.Log.wtf(tag, message);

		ApplicationContext log = Logger.log;
		if ("dev".equals(log.getProperty("mode"))
				|| "adhoc".equals(log.getProperty("mode"))) {
			android.util.Log.wtf(tag, message);
			WireFragment fragment = (WireFragment)WireFragment.getCurrentFragment();
			fragment.setErrorState(true);
			fragment.showWireError(new WireException(message));
			
		}
	}

	public static void wtfFormat(String tag, String message, final Object... pParams) {	
		wtf(tag, formatMessage(message, pParams));
	}

	/**
	 * Logs an "impossible" condition with its cause. In dev and adhoc modes
	 * the error is also shown on the UI.
	 * 
	 * @param tag
	 *            The name of the module to associate the message with.
	 * @param message
	 *            Any string. Conventionally, it carries information.
	 */
	private static void wtfWithThrowable(String tag, Throwable t,
			String message) {
		// Same as wtf, but keeps the cause both in the log and in the WireException that is shown.
		if (message == null)
			message = "";
		
		android.util.Log.wtf(tag, message, t);

		ApplicationContext log = Logger.log;
		if ("dev".equals(log.getProperty("mode"))
				|| "adhoc".equals(log.getProperty("mode"))) {
			android.util.Log.wtf(tag, message, t);
			WireFragment fragment = (WireFragment)WireFragment.getCurrentFragment();
			fragment.setErrorState(true);
			fragment.showWireError(new WireException(message, t));
		}
	}
	
	public static void wtfFormatWithThrowable(String tag, Throwable t, String message, final Object... pParams) {	
		wtfWithThrowable(tag, t, formatMessage(message, pParams));
	}

}
