/*
 * Runs layout work for a tree of WireContainers through one ActionQueue of LayoutTasks. layoutNow
 * evaluates the tree's attributes, enqueues a BuildLayoutTask for each container that needs
 * building and then PostProcessorTasks in post-order. processQueue drains the queue in batches of
 * at most 100 ms that reschedule themselves on the thread pool until stopRunning clears the
 * running flag. Attribute evaluation requested from the main thread moves to a helper thread that
 * the caller waits on for at most 500 ms.
 */
package app.nodes;

import android.os.Looper;
import android.os.SystemClock;

import app.core.LayoutDebugUtil;
import app.util2.Logger;
import app.util2.Timers;
import app.wire.AppConfig;

import com.obsavio.android.container.ContainerException;
import com.obsavio.android.container.IncludeContainer;
import com.obsavio.android.container.NodeConsumer;
import com.obsavio.android.container.PlacePanel;
import com.obsavio.android.container.RootView;
import com.obsavio.android.container.WireContainer;

class LayoutBuilder extends Thread {

    private final ActionQueue queue;
    /**
     * Volatile because stopRunning and runOnce touch it from threads other than the one looping in
     * processQueue.
     */
    private volatile boolean running = false;
    /**
     * Timer for the task most recently pulled while layout debugging is on; it is stopped at the
     * start of the next loop pass, so it covers one task's run plus loop overhead.
     */
    private Timers.Timer2 trace;

    public LayoutBuilder(String appName) {
        setName("LayoutBuilder::" + appName);
        queue = new ActionQueue();
    }

    /**
     * On the main thread evaluation runs on a new thread and the caller resumes after 500 ms at
     * most, even if evaluation is still going; other threads evaluate inline.
     */
    private void evaluateAttributes(final WireContainer container) {
        if (isMainThread()) {
       	     Thread evaluationThread = new Thread(new Runnable() {
                 @Override
				public void run() {
                     container.evaluateAllAttributes();
                 }
            });

            evaluationThread.start();
            try {
            	evaluationThread.join(500, 0);
            } catch (InterruptedException e) {
                Logger.warn("LayoutBuilder", "Attribute evaluation thread was " +
                        "interrupted.");
            }
        } else {
            container.evaluateAllAttributes();
        }
    }

    /**
     * A parent is evaluated before its children. On the main thread the whole subtree goes to an
     * EvaluationThread and the caller waits at most 500 ms, as in evaluateAttributes.
     */
    private void evaluateTree(WireContainer container) {
        if (container == null)
            return;

        if (isMainThread()) evaluateInBackground(container);
        else {
            container.evaluateAllAttributes();
            final WireContainer[] children = container.getChildrenArray();

            for (WireContainer child : children)
                evaluateTree(child);
        }
    }

    /**
     * EvaluationThread calls evaluateTree again, and since that call is not on the main thread it
     * walks the subtree inline there.
     */
    private void evaluateInBackground(WireContainer container) {
        EvaluationThread evaluationThread = new EvaluationThread(container);
        evaluationThread.start();
        try {
            evaluationThread.join(500, 0);
        } catch (InterruptedException e) {
            Logger.warn("LayoutBuilder", "Tree evaluation thread was interrupted.");
        }
    }

    private boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    private void queueLayouts(WireContainer container) {
        if (container == null)
            return;

        // Root views are not built themselves unless they are includes; built containers are skipped
        // unless they consume nodes.
        if (!(container instanceof IncludeContainer) && (container instanceof
                RootView))
            ;
        else if (!(container instanceof NodeConsumer) && container.isLayoutBuilt())
            ;
        else queue.enqueue(new BuildLayoutTask(container, null));

        // A NodeConsumer is queued even when already built, and its children are never walked from
        // here.
        if (container instanceof NodeConsumer)
            return;

        for (WireContainer child : container.getChildrenArray()) {
            // A PlacePanel is visited only if its needs-build-layout flag is set, and the flag is
            // cleared before recursion, so a repeated walk skips that panel until the flag is set
            // again.
            if (child instanceof PlacePanel)  {
            	PlacePanel place = (PlacePanel) child;
                if (place.isNeedsBuildLayout()) {
                	place.setNeedsBuildLayout(false);
                	queueLayouts(child);
                }
            }
            else {
            	queueLayouts(child);
            }
        }
    }

    /**
     * Post-order walk: children are enqueued before their parent, so a parent's PostProcessorTask
     * sits behind those of its subtree. Unlike queueLayouts it also queues the root view, but
     * skips a NodeConsumer and its whole subtree.
     */
    private void queuePostLayouts(WireContainer container) {
        if (container == null)
            return;
        else if (container instanceof NodeConsumer)
            return;

        for (WireContainer child : container.getChildrenArray()) {
            queuePostLayouts(child);
        }

        queue.enqueue(new PostProcessorTask(container));
    }

    public int queueSize() {
        return queue.size();
    }

    public void stopRunning() {
        running = false;
    }

    public void reset(RootView container) {
        queue.removeDeferred();
        layoutNow(container);
    }

    /**
     * Calls run on the current thread rather than starting this Thread, and only when the loop is
     * not already running.
     */
    public void runOnce() {
        if (running)
            return;
        else run();
    }

    void processQueue() {

        // Polls every millisecond until a task arrives or running is cleared; if stopped with an
        // empty queue, one empty batch still starts.
        while(running && queue.isEmpty())
            SystemClock.sleep(1);

        // Runs queued tasks for at most 100 ms, then reschedules itself while running.
        new AsyncResult<Void>(null) {
            @Override
            protected void perform() {
                long start = System.currentTimeMillis();

                while (!queue.isEmpty() &&
                        (System.currentTimeMillis() - start < 100)) {
                    if (AppConfig.isDebugLayouts() && trace != null) {
                        if (trace != null) {
                            trace.stop();
                            trace = null;
                        }
                    }

                    if (queue.isEmpty()) {
                        if (AppConfig.isDebugLayouts()) {
                            LayoutDebugUtil.printLog();
                            LayoutDebugUtil.clearLog();
                        }
                    }
                    else {
                        LayoutTask task = queue.dequeue();
                        if (task != null) {
                            try {
                                if (AppConfig.isDebugLayouts()) {
                                    trace = new Timers.Timer2(task.toString());
                                    LayoutDebugUtil.recordResource(task);
                                    Logger.warnFormat("LayoutBuilder", "Pulled " +
                                                    "from the queue: " + "%s: %s.",
                                            task.getClass().getSimpleName(),
                                            (task.getContainer() != null) ?
                                                    task.getContainer().getPath()
                                                    : "(null)");
                                }

                                // Each task is guarded separately, so a throwing task is logged
                                // and the batch moves on to the next one.
                                task.run();
                            } catch (Throwable e) {
                                Logger.errorFormatWithThrowable("LayoutBuilder",
                                        e, "Error running layout task (%s): %s.",
                                        task.toString(), e.getMessage());
                            }
                        }
                    }
                }

                // The next wait and batch go to the thread pool, so after stopRunning the current
                // batch is the last.
                if (running) {
                    new WireTask<Void, Void, Void>() {
                        @Override
                        protected Void runInBackground(Void... params) {
                            processQueue();
                            return null;
                        }
                    }.executeOnThreadPool();
                }
            }
        }.start();
    }

    public void queueLayout(WireContainer container) {
        queueTask(new BuildLayoutTask(container, null));
    }

    /**
     * Dirty attributes are evaluated before the task is queued, so the task sees current values;
     * from the main thread this can block for up to 500 ms.
     */
    public void queueTask(LayoutTask task) {
        if (task.getContainer() != null && task.getContainer().getAttributeManager().isDirty())
            evaluateAttributes(task.getContainer());

        queue.enqueue(task);
    }

    @Override
    public void run() {
        Logger.info("LayoutBuilder", "Layout builder is running.");
        running = true;
        processQueue();
    }

    public void queueLayoutFirst(WireContainer container) {
    	queueTaskFirst(new BuildLayoutTask(container, null));
    }
    
    public void queueTaskFirst(LayoutTask task) {
    	if (task.getContainer() != null &&
                task.getContainer().getAttributeManager().isDirty())
    		evaluateAttributes(task.getContainer());
    	
    	// pushFront places the task ahead of every task already waiting.
    	queue.pushFront(task);
    }

    /**
     * Attributes of the whole tree are evaluated before any build task is queued, and all build
     * tasks are queued before the post-processing tasks.
     */
    public void layoutNow(WireContainer container) {
        if (container == null)
            return;

        evaluateTree(container);
        queueLayouts(container);
        queuePostLayouts(container);
    }

    public void queuePostLayoutSync(WireContainer container) {
        if (container == null)
            return;

        // Holds the queue's monitor while the whole set is added, so code that synchronizes on the
        // same queue cannot interleave its tasks with this set.
        synchronized (queue) {
            queuePostLayouts(container);
        }
    }

    public void queueTaskSync(LayoutTask task) {
        if (task != null) {
            synchronized (queue) {
                queue.enqueue(task);
            }
        }
    }

    private class EvaluationThread extends Thread {

        private boolean failed;
        private WireContainer container;

        public EvaluationThread(WireContainer container) {
            super("EvaluationThread");

            this.container = container;
        }

        @Override
        public void run() {
            try {
                evaluateTree(container);
            } catch (ContainerException e) {
                container.getAttributeManager().invalidate();
                failed = true;
            }

            container = null;
        }
    }
}
