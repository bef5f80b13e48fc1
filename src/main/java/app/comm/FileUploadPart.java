/*
 * Streams one stored file to a connection, framing its raw bytes between start and end markers
 * produced by a codec. The constructor validates the transport name and keeps the storage location
 * and progress listener. handle writes the opening marker, then writeFileChunks reads the file in
 * 64 KiB pieces and writes each one, then handle writes the closing marker. The file path is
 * resolved from the transport name and storage location only when writing starts, so the file must
 * exist by then.
 */
package app.comm;

import com.brinetia.mobileclient.appmain.AppMain;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import app.cache.StorageLocation;
import app.drawing.FileStore;
import app.drawing.Preconditions;
import app.net.Connection2;
import text.codec.StringCodec;
import transfer.ProgressListener;

public final class FileUploadPart implements ConnectionCallback {
    // Files larger than this show upload progress.
    private static final int UPLOAD_LIMIT = (int) Math.pow(2.0d, 20.0d);
    /**
     * 2^16 = 65,536 bytes per read and write.
     */
    private static final int CHUNK_SIZE = (int) Math.pow(2.0d, 16.0d);
    private final StorageLocation payloadSource;
    private final String transportName;
    private final ProgressListener progressListener;

    /**
     * Null arguments are rejected before the name check runs.
     */
    public FileUploadPart(String transportName, StorageLocation payloadSource, ProgressListener progressListener) {
        Preconditions.checkNotNull(transportName);
        Preconditions.checkNotNull(payloadSource);
        Preconditions.checkNotNull(progressListener);

        if (transportName.contains("\\")) {
            throw new IllegalArgumentException("Transport filename should not contain a path.");
        }
        this.transportName = transportName;
        this.payloadSource = payloadSource;
        this.progressListener = progressListener;
    }

    @Override
    public void handle(Connection2 connection, StringCodec codec) throws IOException {
        Preconditions.checkNotNull(connection);
        Preconditions.checkNotNull(codec);
        // The markers are encoded as US-ASCII, while the file bytes between them are copied as
        // stored.
        connection.write(codec.startBytes("US-ASCII"));
        writeFileChunks(connection);
        connection.write(codec.endBytes("US-ASCII"));
    }

    /**
     * For example, a 200,000-byte file is below the 2^20 = 1,048,576-byte threshold, so finish is
     * called before any bytes are sent. It then goes out as three 65,536-byte chunks and one
     * 3,392-byte chunk, with progress reported at 65,536, 131,072, 196,608 and 200,000.
     */
    public void writeFileChunks(Connection2 connection) throws IOException {
        Preconditions.checkNotNull(connection);

        String fileName = FileStore.getFullPath(AppMain.controller, transportName, payloadSource);
        File file = new File(fileName);
        // Opened before the try, so a missing file throws FileNotFoundException with nothing left
        // open to close.
        FileInputStream fileInputStream = new FileInputStream(file);

        try {
            long totalBytes = file.length();
            int bytesRead = 0;
            int bytesMoved = 0;
            byte[] fileBuffer = new byte[CHUNK_SIZE];

            if (totalBytes > UPLOAD_LIMIT)
                progressListener.showStatus(ProgressListener.TransferDirection.Upload);
            else {
                progressListener.finish();
            }

            // read returns -1 at end of file, which ends the loop. Only the first bytesRead bytes
            // of the buffer are valid on each pass.
            while ((bytesRead = fileInputStream.read(fileBuffer, 0, fileBuffer.length)) >= 0) {
                connection.writeRange(fileBuffer, bytesRead);
                bytesMoved += bytesRead;
                progressListener.updateProgress(bytesMoved, totalBytes);
            }
        } finally {
            // Closes the file even when a write throws.
            fileInputStream.close();
        }
    }

}
