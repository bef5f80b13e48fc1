// Stand-in for the Zebra printer SDK (com.zebra.sdk.device.ZebraIllegalArgumentException).
package com.zebra.sdk.device;

public class ZebraIllegalArgumentException extends Exception {
    public ZebraIllegalArgumentException(String message) {
        super(message);
    }
}
