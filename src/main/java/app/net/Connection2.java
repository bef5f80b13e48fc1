package app.net;

import java.io.IOException;
import java.io.InputStream;

/**
 * A connection that can be opened, written to, read from and closed.
 */

public interface Connection2 {
    /**
     * Sends the first length bytes of data. SocketConnection also flushes after writing.
     */
    void writeRange(byte[] data, int length) throws IOException;
    void close();

    InputStream getInputStream();

    void open() throws IOException;

    void write(byte[] data) throws IOException;
}
