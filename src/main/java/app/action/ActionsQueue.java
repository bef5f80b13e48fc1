package app.action;

import com.obsavio.android.container.WireContainer;

import app.util2.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Actions need to run asynchronously. This class provides a queue to process all pending actions
 * and be able to have a maximum number of running actions.
 *
 */
public class ActionsQueue {

    /**
     * Each list is also used as its own lock.
     */
    private final static List<ActionThread> runningActions = new ArrayList<>();
    private final static List<ActionThread> pendingActions = new ArrayList<>();

    /**
     * At most five actions start at once. Later ones wait in pendingActions in FIFO order.
     */
    private static final int MAX_RUNNING_ACTIONS = 5;

    /**
     * Queue the specified action. If we have less than `MAX_RUNNING_ACTIONS` actions already running,
     * it will be run right away. Otherwise it will need to remain in the `pendingActions` list.
     */
    public static void enqueue(Action action, WireContainer container) {
        synchronized (runningActions) {
            if (runningActions.size() < MAX_RUNNING_ACTIONS) {
                ActionThread thread = new ActionThread(action, container);
                synchronized (runningActions) {
                    runningActions.add(thread);
                }

                // The thread is started only after it is in runningActions, so its completion can find
                // and remove it.
                thread.start();
            } else {
                synchronized (pendingActions) {
                    pendingActions.add(new ActionThread(action, container));
                }
            }
        }
    }

    /**
     * Called when an action thread is complete.
     *
     * @param thread The action thread that has just completed.
     */
    public static void onActionComplete(ActionThread thread) {
        ActionThread nextAction = null;

        synchronized (runningActions) {
            // A thread that is not found is logged and processing continues, so the queue still
            // advances.
            if (!runningActions.remove(thread)) {
                Logger.warnFormat("ActionsQueue", "Couldn't remove an action from the running queue after it was complete: %s.", thread);
            }

        // At most one pending action starts per completion, which keeps the running count level.
        if (pendingActions.size() > 0) {
            if (runningActions.size() > MAX_RUNNING_ACTIONS) {
                // If this happens, there's a programming error.
                Logger.errorFormat("ActionsQueue", "Running actions queue is too big (%d)! ", runningActions.size());
            }

            synchronized (pendingActions) {
                if (!pendingActions.isEmpty()) {
                    // Takes the head of the list, so pending actions start in the order they were
                    // queued.
                    nextAction = pendingActions.get(0);
                    pendingActions.remove(0);
                }
            }

            // This is null when another completion emptied the list between the size check and the
            // lock.
            if (nextAction == null) {
                Logger.info("ActionsQueue", "Actions queue is empty. Awaiting further actions to be run.");
            } else {
                synchronized (runningActions) {
                    runningActions.add(nextAction);
                }

                nextAction.start();
            }
        }
        }
    }
}
