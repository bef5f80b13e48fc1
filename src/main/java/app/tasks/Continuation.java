/*
 * Maps a completed Task to a value of another result type.
 */
package app.tasks;

import com.google.android.gms.tasks.Task;

public interface Continuation<TTaskResult, TContinuationResult> {
    TContinuationResult then(Task<TTaskResult> task);
}
