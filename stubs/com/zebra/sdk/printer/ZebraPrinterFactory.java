// Stand-in for the Zebra printer SDK (com.zebra.sdk.printer.ZebraPrinterFactory). The printer it
// hands out stores no image on a device: it sends a one-line note of the stored image (name and
// size) down the connection, so the connection's record shows it.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.graphics.ZebraImageI;

import java.nio.charset.StandardCharsets;

public class ZebraPrinterFactory {
    public static ZebraPrinter getInstance(final PrinterLanguage language, final Connection connection) throws ConnectionException {
        if (!connection.isConnected()) {
            throw new ConnectionException("Connection is not open");
        }
        return new ZebraPrinter() {
            @Override
            public void storeImage(String name, ZebraImageI image, int width, int height)
                    throws ConnectionException, ZebraIllegalArgumentException {
                if (name == null || name.isEmpty() || width <= 0 || height <= 0) {
                    throw new ZebraIllegalArgumentException("Bad image " + name + " " + width + "x" + height);
                }
                String note = "IMAGE " + name + " " + width + "x" + height + " " + language + "\r\n";
                connection.write(note.getBytes(StandardCharsets.US_ASCII));
            }
        };
    }
}
