/*
 * Names the request codes used when starting activities for a result; fromCode() maps a code back
 * to its constant and falls back to None for any unmatched code.
 */
package app.result;

public enum ActivityRequest {
    None(-2),
    Ok(-1),
    Logoff(0),
    ForNotification(1),
    PasswordResult(2),
    ElectronicSignature(3),
    SignatureCapture(4),
    SignatureCaptureFromApplication(5),
    RunCaptureImage(6),
    LaunchWire(7),
    /**
     * 0xC0DE is 49374, far from the small sequential codes.
     */
    BarCodeCameraScanner(0xC0DE),
    ProcessPaymentMPL(9),
    ProcessPaymentWeb(10),
    OpenFileLaunch(11),
    OpenAppConfigDialog(12),
    BrowseFile(13),
    ShowHelpURL(15),
    ExternalApplication(16);

    /**
     * Filled on the first fromCode() call, so values(), which returns a new array each time, is
     * not copied on every lookup.
     */
    private static ActivityRequest[] cachedValues;
    private final int code;

    ActivityRequest(int code) {
        this.code = code;
    }

    public static ActivityRequest fromCode(int code) {
        if (cachedValues == null) {
            cachedValues = ActivityRequest.values();
        }

        for (int i = 0; i < cachedValues.length; i++) {
            if (cachedValues[i].matchesCode(code)) {
                return cachedValues[i];
            }
        }

        // fromCode(8) lands here and returns None, because no constant has code 8.
        return None;
    }

    public boolean matchesCode(int code) {
        return this.code == code;
    }

    public int getCode() {
        return this.code;
    }
}
