/*
 * Shows transfer progress through the application loader: the direction picks a localized status
 * message, byte counts set the percentage, and finish hides the progress display.
 */
package transfer;

public class ProgressDialogListener implements ProgressListener
{

    public void showStatus(TransferDirection direction)
    {
        String message = "";
        // Any other direction shows an empty message.
        if (direction == ProgressListener.TransferDirection.Upload)
        {
            message = app.language.LanguageManager.getString(0, "UN_UploadingFile");
        }
        else if (direction == ProgressListener.TransferDirection.DownLoad)
        {
            message = app.language.LanguageManager.getString(0, "Download");
        }

        util.ServiceRegistry.applicationLoader.updateProgressMessage(message);
    }

    public void finish()
    {
        util.ServiceRegistry.applicationLoader.hideProgress();
    }

    /**
     * Percentage is (currentBytes*100)/totalBytes, with 512 of 2048 giving 25. totalBytes must be
     * non-zero, since long division by zero throws ArithmeticException.
     */
    public void updateProgress(long currentBytes, long totalBytes)
    {
        int completed = (int) ((currentBytes * 100) / totalBytes);
        util.ServiceRegistry.applicationLoader.setProgress(completed);
    }
}
