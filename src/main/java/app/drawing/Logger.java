/*
 * Static wrappers over android.util.Log, each returning without logging unless
 * ScanFlags.honeywellSupported is true; they differ only in tag and level.
 */
package app.drawing;

import android.util.Log;

public class Logger
{
 public static void logWithCaller(String fmt)
 {
	 String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
	 String callerClassName = Thread.currentThread().getStackTrace()[2].getClassName();
	 logError(callerClassName + " " +methodName + " " + fmt);
 }	

 public static void logError(String message)
 {
	 if(!ScanFlags.honeywellSupported)return;
	 String LogTag = "MCError";
	 Log.e(LogTag,message);
 }

	public static void logErrorThrowable(String message, Throwable tr)
	{
		if(!ScanFlags.honeywellSupported)return;
		String LogTag = "MCError";
		Log.e(LogTag,message, tr);		
	}

	public static void debug(String message)
	{
		if(!ScanFlags.honeywellSupported)return;
		Log.d("MCDebug", message);
	}

	public static void warn(String message)
	{
		if(!ScanFlags.honeywellSupported)return;
		Log.w("MCTag", message);
	}

	public static void logTagError(String message)
	{
		if(!ScanFlags.honeywellSupported)return;
		String LogTag = "MCTag";
		Log.e(LogTag,message);
	}

	/**
	 * Level 1 logs as error under MCError, 3 as info under MCTag and 2 as debug under MCDebug; any
	 * other level is silently dropped.
	 */
	public static void log(int level, String msg, Throwable tr)
	{
		if(!ScanFlags.honeywellSupported)return;
		switch(level)
		{
		case 1:
			String LogTagE = "MCError";
			Log.e(LogTagE,msg, tr);
			break;
		case 3:
			String LogTagI = "MCTag";
			Log.i(LogTagI,msg, tr);
			break;
		case 2:
			String LogTagD = "MCDebug";
			Log.d(LogTagD,msg, tr);
			break;
		}

	}
}
