/*
 * Shared static scanner flags; automatic scanning and the scan beep start enabled, the others
 * false.
 */
package app.drawing;

public class ScanFlags {

    public static boolean honeywellSupported;
    public static boolean dirty;
    public static boolean autoScan ;
    public static boolean beepOnScan;

        static {
            autoScan = true;
            beepOnScan = true;
        }
}
