package app.net;

/**
 * Host, port and timeout of a connection.
 */
public interface ConnectionConfig {
    int getPort();
    /**
     * SocketConnection uses this value as both the connect and read timeout.
     */
    int getTimeout();
    String getHost();
}
