package transfer;

/**
 * Per-request parameters handed to a reply source; the label carries the command info.
 */
public interface RequestParameters {
    void setLabel(String value);
}
