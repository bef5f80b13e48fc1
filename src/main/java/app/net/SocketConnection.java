/*
 * Connects over a TCP socket. The constructor only stores the config. open creates a socket,
 * connects it to the config's host and port with the config's timeout, and captures its streams.
 * write and writeRange send bytes and flush at once, and close tears everything down. open must
 * come before write, writeRange or getInputStream, since the streams are null until then.
 */
package app.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Concrete implementation of Connection2 interface for Socket based connections.
 */
public class SocketConnection implements Connection2 {
    private Socket socket = null;
    protected ConnectionConfig config;
    protected OutputStream outputStream = null;
    protected InputStream inputStream = null;

    /**
     * Creates a Connection, but does not open the socket. Call open()
     * to open the connection.
     *
     * @param config ConnectionConfig from which the host and port number are extracted.
     */
    public SocketConnection(ConnectionConfig config) {
        setConfig(config);
    }

    @Override
    public void writeRange(byte[] data, int length) throws IOException {
        // Sends the first length bytes of data, and flushing pushes them out on each call.
        outputStream.write(data, 0, length);
        outputStream.flush();
    }

    public void setConfig(ConnectionConfig config) {
        this.config = config;
    }

    @Override
    public void close() {
        // Closes output, then input, then the socket, each in its own try so one failure doesn't
        // skip the rest. Every reference is nulled, so a second close does nothing.
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Throwable ignore) {

        }
        outputStream = null;
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Throwable ignore) {

        }
        inputStream = null;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Throwable ignore) {

        }
        socket = null;
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public void open() throws IOException {
        socket = new Socket();

        // One timeout value bounds both the connect and, through SO_TIMEOUT, each blocking read on
        // the input stream.
        socket.setSoTimeout(config.getTimeout());
        socket.connect(
                new InetSocketAddress(config.getHost(), config.getPort()), config.getTimeout());
        outputStream = socket.getOutputStream();
        inputStream = socket.getInputStream();
    }

    @Override
    public void write(byte[] data) throws IOException {
        outputStream.write(data, 0, data.length);
        outputStream.flush();
    }
}
