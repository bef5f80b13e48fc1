package app.nodes;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to manage the queue of actions to perform on the layout thread.
 */
class ActionQueue {
    private List<LayoutTask> actions = new ArrayList<LayoutTask>();

    public ActionQueue() {}

    public synchronized void removeDeferred() {
        List<LayoutTask> keptTasks = new ArrayList<LayoutTask>();
        while (!actions.isEmpty()) {
            LayoutTask task = actions.remove(0);

            // Drop deferred layout tasks, keep everything else in order.
            if (!(task instanceof BuildLayoutTask))
                keptTasks.add(task);
        }

        actions = keptTasks;
    }

    public synchronized void enqueue(LayoutTask layoutTask) {
        actions.add(layoutTask);
    }

    public synchronized boolean isEmpty() {
        return actions.isEmpty();
    }

    /**
     * The queue must not be empty; dequeuing from an empty queue throws IndexOutOfBoundsException.
     */
    public synchronized LayoutTask dequeue() {
        LayoutTask task = actions.get(0);
        actions.remove(0);

        return task;
    }

    /**
     * Puts the task ahead of everything already queued, so it runs next.
     */
    public synchronized void pushFront(LayoutTask task) {
        actions.add(0, task);
    }

    public synchronized int size() {
        return actions.size();
    }
}
