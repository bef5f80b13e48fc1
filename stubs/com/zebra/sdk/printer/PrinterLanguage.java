// Stand-in for the Zebra printer SDK (com.zebra.sdk.printer.PrinterLanguage).
package com.zebra.sdk.printer;

public enum PrinterLanguage {
    ZPL, CPCL, LINE_PRINT;

    public static PrinterLanguage getLanguage(String name) throws ZebraPrinterLanguageUnknownException {
        for (PrinterLanguage language : values()) {
            if (language.name().equals(name)) {
                return language;
            }
        }
        throw new ZebraPrinterLanguageUnknownException("Unknown printer language " + name);
    }
}
