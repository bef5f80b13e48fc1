/*
 * Builds a full-update request under RequestCode.RequestFullUpdate; its body opens with the
 * required CS checksum field, then GroupedMessage adds the environment, up to five groups and any
 * config items.
 */
package app.license;

import java.util.Locale;
import java.util.Map;

public final class FullUpdateMessage extends GroupedMessage {

    public FullUpdateMessage(CommService commpService,
                             String env,
                             String checksum,
                             String[] argList,
                             Map<String, String> configItems) {
        super(RequestCode.RequestFullUpdate, commpService, env, argList, configItems);
        this.checksum = checksum;
    }

    protected void appendExtra(StringBuilder body) {
        // A null checksum still writes "CS^|" because appendField marks the field required.
        appendField("CS", checksum, body);

        if (resumeOffset > 0) {
            appendField("RB", String.format(Locale.US, "%d", resumeOffset), body);
        }
    }

    private String checksum;
    private long resumeOffset;

}
