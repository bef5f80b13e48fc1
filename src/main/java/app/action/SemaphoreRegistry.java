/*
 * Keeps a process-wide map from each lock name to the object holding it, reached through a lazily
 * created singleton. Every method is synchronized, so the check and the put inside lock happen as
 * one step.
 */
package app.action;

import java.util.HashMap;
import java.util.Map;

/**
 * There should only ever be one of these.
 *
 * It tracks the semaphores.
 */
public class SemaphoreRegistry {
	private final Map<String, Object> locks = new HashMap<>();
	private static SemaphoreRegistry instance;

	private SemaphoreRegistry() {
	}

	public static synchronized SemaphoreRegistry getInstance() {
		if (instance == null) {
			instance = new SemaphoreRegistry();
		}

		return instance;
	}

	public synchronized boolean isLocked(String id) {
		return locks.containsKey(id);
	}

	/**
	 * Returns the previous holder, or null if the name wasn't locked. Callers can use that null to
	 * detect a release that had no matching lock.
	 */
	public synchronized Object unlock(String lock) {
		return locks.remove(lock);
	}

	public synchronized void lock(String id, Object lockerClass) {
		// Locking a name that is already held throws instead of replacing the first holder.
		if (locks.containsKey(id)) {
			throw new UnsupportedOperationException(String.format("Semaphore `%s` is already locked: %s.  This is a programmer error.", id, locks.get(id)));
		}

		locks.put(id, lockerClass);
	}
}
