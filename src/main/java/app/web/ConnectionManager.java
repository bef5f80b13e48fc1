/*
 * Runs HttpConnection tasks on background threads, with at most five active at once and the rest
 * held in a first-in, first-out pending list. enqueue adds a connection and starts it only if a
 * slot is free. execute takes a connection out of the active list, requeues it if a retry is
 * allowed, and then starts the next pending task. Both lists are guarded by the instance lock.
 */
package app.web;

import java.util.ArrayList;

import app.util2.Logger;

public class ConnectionManager {

	private static ConnectionManager instance;
	private final ArrayList<Runnable> activeTasks;
	private final ArrayList<Runnable> pendingTasks;

	public static synchronized ConnectionManager getInstance () {
		if (instance == null) {
			instance = new ConnectionManager();
		}
		return instance;
	}

	public ConnectionManager() {
		this.activeTasks = new ArrayList<Runnable>();
		this.pendingTasks = new ArrayList<Runnable>();
	}

	/**
	 * Takes the oldest pending task, marks it active and runs it on its own low-priority thread.
	 * It does nothing when the queue is empty.
	 */
	private synchronized void startNext () {
		if (!pendingTasks.isEmpty()) {
			Logger.info("ConnectionManager", "ConnetionQueue : " + pendingTasks.size());
			Runnable r = pendingTasks.get(0);
			pendingTasks.remove(0);
			activeTasks.add(r);

			Thread t = new Thread (r, "HttpConnection");

			t.setPriority(Thread.MIN_PRIORITY);
			t.start ();
		}
	}

	/**
	 * Whether the connection is requeued or dropped, startNext runs afterwards, so its freed slot
	 * goes to the next pending task.
	 */
	public synchronized void execute (HttpConnection connection) {

		if (connection.isErrorStatus()) {
			// retry
			try {
				connection.retry();
				activeTasks.remove(connection);
				enqueue(connection);
			} catch (RetryException e) {
				Logger.warn("ConnectionManager", "Connection failed and can't retry connection to "
						+ connection.getUrl() + ".  " + e.getMessage());
				activeTasks.remove(connection);
			}
		} else {
			activeTasks.remove(connection);
		}

		startNext ();
	}

	public synchronized void enqueue (HttpConnection connection) {

		pendingTasks.add(connection);

		if (connection.isLoggingEnabled()) {
			connection.logRequest();
		}

		// A task added while five are active waits here until execute frees a slot.
		if (activeTasks.size() < 5) {
			startNext();
		}
	}
}
