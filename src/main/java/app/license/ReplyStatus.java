/*
 * Reply states with text labels that fromLabel parses back.
 */
package app.license;

public enum ReplyStatus {
    Ready("Ready"),
    Unable("Unable"),
    Complete("Complete");

    private String label;

    private ReplyStatus(String label) {
        this.label = label;
    }

    /**
     * Exact, case-sensitive match on the label; unknown or null input returns null, so callers
     * must check the result.
     */
    public static ReplyStatus fromLabel(String label) {
        for(ReplyStatus replyStatus : values()) {
            if(replyStatus.label.equals(label)) {
                return replyStatus;
            }
        }

        return null;
    }
}
