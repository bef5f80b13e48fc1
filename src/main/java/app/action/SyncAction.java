package app.action;

import app.util2.Logger;
import com.obsavio.android.container.WireContainer;

import java.util.Map;

/**
 * The <sync> tag indicates a block of code that must run sequentially.
 *
 * It takes conditional attributes such as `if`, and an optional `lock` name that keeps a named block
 * from running again while it is still running.
 *
 */
public class SyncAction extends Action {

	public SyncAction(ActionManager actionManager, Action parent, Map<String, String> properties) {
		super(actionManager, parent, properties);

		// Sync blocks are always sequential.
		sequential = true;
	}

	@Override
	public void execute(WireContainer activeContainer) {
		// Reset so the same block can run again after an earlier completion.
		completed = false;

		Logger.infoFormat("Sync", "Starting sync block: %s", this);

		// Test and set the lock, if set.
		if (hasProperty("lock")) {
			// While the named lock is held, the whole block is skipped. super.complete is used so
			// this call does not release the lock owned by the running block.
			if (SemaphoreRegistry.getInstance().isLocked(getProperty("lock"))) {
				Logger.infoFormat("Sync", "Sync block named `%s` was already running - will not execute again.", getProperty("lock"));
				super.complete(activeContainer);
				return;
			}

			// The lock is held by this action until its complete() removes it.
			SemaphoreRegistry.getInstance().lock(getProperty("lock"), this);

			Logger.verboseFormat("Sync", "Sync block named `%s` is beginning.", getProperty("lock"));
		}

		if (evaluateCondition()) {
			for (Action action : children) {
				// Forcing every child sequential makes the children run one after another.
				action.sequential = true;
			}

			runChildren(activeContainer);
		}
		else {
			complete(activeContainer);
		}
	}

	@Override
	public synchronized void complete(WireContainer activeContainer) {
		if (hasProperty("lock")) {
			// A null result means no lock of that name was held.
			Object result = SemaphoreRegistry.getInstance().unlock(getProperty("lock"));
			if (result == null) {
				Logger.warnFormat("Sync", "Released a sync semaphore for block named `%s` that was not set.", getProperty("lock"));
			}
			else {
				Logger.verboseFormat("Sync", "Named sync block `%s` is finished.", getProperty("lock"));
			}
		}

		super.complete(activeContainer);
	}

	@Override
	public void addChild(Action e) {
		// Children take this block's container.
		e.setContainer(container);
		super.addChild(e);
	}
}
