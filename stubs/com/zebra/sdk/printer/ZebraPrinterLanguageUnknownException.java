// Stand-in for the Zebra printer SDK (com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException).
package com.zebra.sdk.printer;

public class ZebraPrinterLanguageUnknownException extends Exception {
    public ZebraPrinterLanguageUnknownException(String message) {
        super(message);
    }
}
