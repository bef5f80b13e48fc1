/*
 * Times labelled work by wall clock: building a Timer2 logs a STARTING line and records the time,
 * and stop() logs the elapsed milliseconds with the label.
 */
package app.util2;

public class Timers {
	
	public static Timer2 start(String label, Object... formatArgs)
	{
		return new Timer2(label, formatArgs);
	}
	
	public static class Timer2 {
		private String label = null;
		private final String tag = "Timer";
		private long startTime = 0;
		private long endTime = 0;
		
		public Timer2(String label) {
			Logger.infoFormat(tag, "STARTING: %s", (this.label = label));
			startTime = System.currentTimeMillis();
		}

		/**
		 * Errors from String.format here are not caught, unlike Logger's own formatting.
		 */
		public Timer2(String labelFormat, Object... labelArgs)
		{
			Logger.infoFormat(tag, "STARTING: %s", (label = String.format(labelFormat, labelArgs)));
			startTime = System.currentTimeMillis();
		}

		public void stop() {
			endTime = System.currentTimeMillis();
			Logger.infoFormat(tag, "FINISHED in %dms: %s", (endTime - startTime), label);
		}
	}
	
}
