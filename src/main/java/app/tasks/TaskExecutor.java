/*
 * Holds process-wide executors in one eagerly created instance: a background pool, a one-thread
 * scheduler and a serial executor. The pool comes from TaskExecutors when the runtime reports
 * itself as Android, and from a cached thread pool otherwise. The serial executor runs work inline
 * and falls back to that same pool once nesting on a thread gets too deep, so both share one set
 * of worker threads.
 */
package app.tasks;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

final class TaskExecutor {
    private static final TaskExecutor instance = new TaskExecutor();

    private final ExecutorService threadPool;
    private final ScheduledExecutorService scheduledExecutor;
    private final Executor serialExecutor;

    private TaskExecutor() {
        if (isAndroidRuntime()) {
            threadPool = TaskExecutors.newBackgroundPool();
        } else {
            threadPool = Executors.newCachedThreadPool();
        }

        scheduledExecutor = Executors.newSingleThreadScheduledExecutor();

        serialExecutor = new SerialExecutor();
    }

    public static ExecutorService getThreadPool() {
        return instance.threadPool;
    }

    // Runs commands inline until the per-thread nesting depth exceeds 15, then hands them to the thread pool
    private static class SerialExecutor implements Executor {
        /**
         * Each thread keeps its own count of execute calls currently on its stack. A null entry
         * means zero.
         */
        private ThreadLocal<Integer> executionDepth = new ThreadLocal<>();

        private int decrementDepth() {
            Integer value = executionDepth.get();
            int depth = ((value == null) ? 0 : value) - 1;
            // At zero the entry is removed rather than stored as 0, so threads that are no longer
            // executing hold no value.
            if (depth == 0) {
                executionDepth.remove();
            } else {
                executionDepth.set(depth);
            }
            return depth;
        }

        private int incrementDepth() {
            Integer value = executionDepth.get();
            int depth = ((value == null) ? 0 : value) + 1;
            executionDepth.set(depth);
            return depth;
        }

        @Override
        public void execute(Runnable command) {
            int count = incrementDepth();
            try {
                // Example: a command that calls execute again from inside run reaches depth 16 on
                // the sixteenth nested call. That call is queued to the pool and returns at once,
                // and its finally block brings the depth back to 15.
                if (count <= 15) {
                    command.run();
                }
                else {
                    TaskExecutor.getThreadPool().execute(command);
                }
            }
            finally {
                // This runs even when the command throws, so the count never drifts upward.
                decrementDepth();
            }
        }
    }

    static Executor getSerialExecutor() {
        return instance.serialExecutor;
    }

    private static boolean isAndroidRuntime() {
        // A missing property counts as not Android. Otherwise the name is lowercased with
        // Locale.US, so the match is case-insensitive and does not depend on the device locale.
        String javaRuntimeName = System.getProperty("java.runtime.name");
        if (javaRuntimeName == null) {
            return false;
        } else {
            return javaRuntimeName.toLowerCase(Locale.US).contains("android");
        }
    }
}
