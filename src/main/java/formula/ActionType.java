/*
 * Lists the action kinds, each with a text label, and maps a label back to its constant.
 */
package formula;

public enum ActionType
{
    undefined(""),
    CallForm("CallForm"),
    CaptureImage("CaptureImage"),
    CustomAPI("CustomAPI"),
    Database("Database"),
    DevicePrinting("DevicePrinting"),
    FileSystem("FileSystem"),
    Location("Location"),
    Repository("Repository"),
    RFID("RFID"),
    ShellCommand("ShellCommand"),
    SignatureCapture("SignatureCapture"),
    Voice("Voice"),
    Scan("Scan");
    
    private String label;
    
    private ActionType(final String label) {
        this.label = label;
    }
    
    /**
     * Matching ignores case, so "scan" gives Scan. An unknown string gives undefined, and so does
     * null, because equalsIgnoreCase(null) is false.
     */
    public static ActionType fromLabel(final String s) {
        ActionType actionType = ActionType.undefined;
        for (final ActionType actionType2 : values()) {
            if (actionType2.getLabel().equalsIgnoreCase(s)) {
                actionType = actionType2;
                break;
            }
        }
        return actionType;
    }
    
    public String getLabel() {
        return this.label;
    }
}
