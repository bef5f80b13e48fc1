// Stand-in for the Zebra printer SDK (com.zebra.sdk.comm.ConnectionException).
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {
    public ConnectionException(String message) {
        super(message);
    }
}
