/*
 * Runs one action's execute on a new, named background thread, after first sleeping for the
 * action's delay if it has one. When execute returns or throws, it tells ActionsQueue that this
 * thread is done. Two instances are equal only when they hold the very same action and the very
 * same container, compared by reference. This lets the queue match a finished thread against the
 * entries it holds.
 */
package app.action;

import android.os.SystemClock;

import com.obsavio.android.container.WireContainer;

/**
 * Runs an action on its own thread.
 *
 */
class ActionThread
{
    private final Action action;
    private final WireContainer container;


    ActionThread(Action action, WireContainer container)
    {
        this.action = action;
        this.container = container;
    }


    public void start()
    {
        // The thread name carries the action's simple class name, so an UnloadAction runs on a
        // thread named "ActionThread-UnloadAction".
        new Thread("ActionThread-" + action.getClass().getSimpleName())
        {
            @Override public void run()
            {
                // A delay of zero or less runs at once. SystemClock.sleep waits in milliseconds
                // and does not stop early when interrupted.
                if (action.delay > 0)
                {
                    SystemClock.sleep(action.delay);
                }

                try
                {
                    action.execute(container);
                }
                finally
                {
                    // The queue is told when execute returns or throws, which can be before an
                    // action that finishes asynchronously calls complete.
                    ActionsQueue.onActionComplete(ActionThread.this);
                }
            }
        }.start();
    }


    /** {@inheritDoc} */
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof ActionThread))
        {
            return false;
        }

        ActionThread t = (ActionThread) o;

        return t.action == action && t.container == container;
    }


    @Override
    public String toString()
    {
        // When action is null, the text names the container path instead, for example "null action
        // (/main)", or "null action (no container)" when there is no container.
        return action != null ? action.toString() : "null action ("
                                                        + (container != null
                                                           ? container.getPath()
                                                           : "no container")
                                                        + ")";
    }
}
