package app.nodes;

import android.os.AsyncTask;

/**
 * A background task of the wire engine: runInBackground runs on a pool thread, onResult then runs
 * on the main thread with its result.
 */
public abstract class WireTask<Params, Progress, Result> {

	private final AsyncTask<Params, Progress, Result> task = new AsyncTask<Params, Progress, Result>() {
		@Override
		protected Result doInBackground(Params... params) {
			return runInBackground(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			onResult(result);
		}
	};

	protected abstract Result runInBackground(Params... params);

	protected void onResult(Result result) {
	}

	/**
	 * Starts the task on the thread pool, so several tasks may run at once.
	 */
	@SafeVarargs
	public final void executeOnThreadPool(Params... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	@SafeVarargs
	public final void execThreaded(Params... params) {
		executeOnThreadPool(params);
	}

	/**
	 * Waits until runInBackground has returned (onResult may still be pending on the main thread).
	 */
	public void awaitCompletion() {
		try {
			task.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (java.util.concurrent.ExecutionException e) {
			app.util2.Logger.error("WireTask", "Task failed: " + e.getMessage());
		}
	}
}
