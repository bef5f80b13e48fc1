package app.util2;

import android.util.Log;

/**
 * The sink behind ApplicationContext.logMessage: writes one message, with the stack trace of its
 * throwable when there is one, at the given android.util.Log priority.
 */
public final class LogWriter {

	private LogWriter() {
	}

	public static void log(int priority, String tag, String text, Throwable tr) {
		String message = text == null ? "" : text;
		if (tr != null) {
			message = message + '\n' + Log.getStackTraceString(tr);
		}
		Log.println(priority, tag == null ? "" : tag, message);
	}
}
