/*
 * Base for a transfer request that holds a label and a required progress listener; CHUNK_SIZE is
 * 2^20, which is 1048576 bytes.
 */
package transfer;

import app.drawing.Preconditions;

public class TransferTask implements RequestParameters
{
    protected String label;
    final static int CHUNK_SIZE = (int)Math.pow(2, 20);
    private final ProgressListener listener;
 
    /**
     * The listener is passed to Preconditions.checkNotNull with a message before being stored in
     * the final field.
     */
    public TransferTask(ProgressListener listener) {
        Preconditions.checkNotNull(listener, "Progress reporter is null");

        this.listener = listener;
    }

  

    @Override
    public void setLabel(String value)
    {
        label = value;
    }
}
