package app.net;

/**
 * Host, port and timeout (milliseconds) handed to a SocketConnection.
 */
public class ConnectionSettings implements ConnectionConfig {
    private final String host;
    private final int port;
    private final int timeout;

    public ConnectionSettings(String host, int port, int timeout) {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public String getHost() {
        return host;
    }
}
