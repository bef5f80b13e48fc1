package app.tasks;

/**
 * Runnable whose run does nothing, for places that need a non-null Runnable.
 */
final class NoopRunnable implements Runnable {
    @Override
    public void run() {
        // This code does nothing.
    }
}
