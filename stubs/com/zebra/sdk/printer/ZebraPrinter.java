// Stand-in for the Zebra printer SDK (com.zebra.sdk.printer.ZebraPrinter).
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.graphics.ZebraImageI;

public interface ZebraPrinter {
    void storeImage(String deviceDriveAndFileName, ZebraImageI image, int width, int height)
            throws ConnectionException, ZebraIllegalArgumentException;
}
