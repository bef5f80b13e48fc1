/*
 * Callbacks a transfer uses to show its direction, report byte progress and finish.
 */
package transfer;

public interface ProgressListener  {
     enum TransferDirection {Upload,DownLoad}

    void showStatus(TransferDirection upload);
     void finish ();
     void updateProgress(long uploadedBytes, long totalBytes);
 }
