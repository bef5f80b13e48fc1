/*
 * Measures elapsed wall-clock time: start records System.currentTimeMillis and stop records the
 * end time. Both elapsed methods use the current time while running and the frozen stop time after
 * stopping, and reset zeroes everything.
 */
package util;

public class Stopwatch {
	
	private long startTime, stopTime;
	private boolean running;

	
	public Stopwatch() {
		this.startTime = this.stopTime = 0;
		this.running = false;
	}

	/**
	 * With false, the fields keep their zero defaults, matching the no-arg constructor.
	 */
	public Stopwatch(boolean flag) {
		if (flag)
			this.start();
	}
	
	public double elapsedSeconds() {
		Long t;
		if (running)
			t = new Long(System.currentTimeMillis() - startTime);
		else
			t = new Long(stopTime - startTime);
		return (t.doubleValue()/1000);
	}
	
	public long elapsedMillis() {
		if (this.running)
			return System.currentTimeMillis() - startTime;
		else
			return stopTime - startTime;
	}
	
	public void reset() {
		this.startTime = this.stopTime = 0;
		this.running = false;
	}
	
	public void start() {
		this.startTime = System.currentTimeMillis();
		this.running = true;
	}
	
	public void stop(String string) {
		this.stopTime = System.currentTimeMillis();
		this.running = false;
	}

}
