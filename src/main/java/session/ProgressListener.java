package session;

/**
 * Simple progress-related interface to pass along file and login related progress.
 */

public interface ProgressListener {

    /**
     * All standard progress updates happen here.
     *
     * @param message - string message to display
     */
    void onMessage(String message);

    /**
     * Processing after all download is complete.
     */
    void onComplete();
}
