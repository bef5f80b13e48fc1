// Stand-in for the Zebra printer SDK (com.zebra.sdk.comm.BluetoothConnection). There is no printer
// here: the connection keeps every byte it is sent, per printer address, so a caller can see what
// would have reached the device.
package com.zebra.sdk.comm;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class BluetoothConnection implements Connection {
    private static final Map<String, ByteArrayOutputStream> SENT = new HashMap<>();

    private final String address;
    private boolean open;

    public BluetoothConnection(String address) {
        this.address = address;
    }

    /** Bytes sent to the printer at this address so far (empty if none). */
    public static synchronized byte[] sentTo(String address) {
        ByteArrayOutputStream out = SENT.get(address);
        return out == null ? new byte[0] : out.toByteArray();
    }

    @Override
    public void open() throws ConnectionException {
        if (address == null || address.isEmpty()) {
            throw new ConnectionException("No printer address");
        }
        open = true;
    }

    @Override
    public void close() {
        open = false;
    }

    @Override
    public boolean isConnected() {
        return open;
    }

    @Override
    public void write(byte[] data) throws ConnectionException {
        if (!open) {
            throw new ConnectionException("Connection is not open");
        }
        synchronized (BluetoothConnection.class) {
            SENT.computeIfAbsent(address, k -> new ByteArrayOutputStream()).write(data, 0, data.length);
        }
    }
}
