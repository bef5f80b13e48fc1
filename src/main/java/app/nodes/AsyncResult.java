package app.nodes;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs perform() on the main thread and holds the value it sets. start/execute post it without
 * waiting; runAndWait blocks until it is done or the wait times out.
 */
public abstract class AsyncResult<T> implements Runnable {

	private static final long TIMEOUT_MS = 5000;

	private volatile T result;
	private volatile boolean timedOut;
	private final CountDownLatch done = new CountDownLatch(1);

	public AsyncResult(T initial) {
		this.result = initial;
	}

	protected abstract void perform();

	@Override
	public final void run() {
		try {
			perform();
		} finally {
			done.countDown();
		}
	}

	private static boolean onMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public void start() {
		if (onMainThread()) run();
		else new Handler(Looper.getMainLooper()).post(this);
	}

	public void execute() {
		start();
	}

	public void runAndWait() {
		if (onMainThread()) {
			run();
			return;
		}
		new Handler(Looper.getMainLooper()).post(this);
		try {
			timedOut = !done.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			timedOut = true;
			Thread.currentThread().interrupt();
		}
	}

	public boolean isTimedOut() {
		return timedOut;
	}

	public T getResult() {
		return result;
	}

	public void setResult(T result) {
		this.result = result;
	}
}
