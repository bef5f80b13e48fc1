/*
 * Builds a background thread pool sized from the processor count, and offers an executor that
 * posts work to the Android main thread.
 */
package app.tasks;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class TaskExecutors {
    private static final TaskExecutors instance = new TaskExecutors();

    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * With 4 processors the core size is 5 and the maximum is 9.
     */
    static final int corePoolSize = cpuCount + 1;
    static final int maxPoolSize = cpuCount * 2 + 1;

    private final Executor mainThreadExecutor = new MainThreadExecutor();

    private TaskExecutors() {
        // do nothing
    }

    @SuppressLint("NewApi")
    static public void setCoreThreadTimeOut(ThreadPoolExecutor pool, boolean timeout) {
        pool.allowCoreThreadTimeOut(timeout);
    }

    static public ExecutorService newBackgroundPool() {
        // Idle threads are kept for 1 second. Because core timeout is enabled next, core threads
        // also end after 1 second idle, so an unused pool holds no threads.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        setCoreThreadTimeOut(pool, true);
        return pool;
    }

    public static Executor getMainThreadExecutor() {
        return instance.mainThreadExecutor;
    }

    private static class MainThreadExecutor implements Executor {
        @Override
        public void execute(Runnable command) {
            // A new Handler on the main Looper is made for each call. The command runs later on
            // the main thread, never inside execute itself.
            new Handler(Looper.getMainLooper()).post(command);
        }
    }
}
