/*
 * Builds a download request whose body has two records: a header of tagged fields describing the
 * screen, version and download, then the item list. The items array is public and the constructor
 * does not set it, so callers assign it before the body is built. Any exception while building
 * yields a null body.
 */
package app.license;

import java.util.Date;
import util.DateUtils;

public final class DownloadRequest extends Message2 {
    public boolean downloadFlag;
    public String screen;
    public String version;
    public String downloadName;
    public String guid;
    public String environment;
    public String parameters;
    public String utcTime;
    public String[] items;
    private String templateRef;

    public DownloadRequest(CommService messageCode, String environment, String parameters, String screen, String version, String downloadName, String guid, Date dateTime, boolean downloadFlag, String templateRef) {
        super(RequestCode.Download, messageCode, true);
        this.environment = environment;
        this.screen = screen;
        this.version = version;
        this.downloadName = downloadName;
        this.parameters = parameters;
        this.guid = guid;
        // The date is turned into a yyyyMMddHHmmss string once, at construction, and that string
        // is what goes out as UTC.
        this.utcTime = DateUtils.formatDate(dateTime, "yyyyMMddHHmmss");
        this.downloadFlag = downloadFlag;
        this.templateRef = templateRef;
    }

    @Override
    protected String buildBody() {
        StringBuilder message = new StringBuilder();

        try {
            appendField("ENV", environment, message);
            appendField("PRM", parameters, message);
            appendField("SCR", screen, message);
            appendField("VER", version, message);
            appendField("DWN", downloadName, message);
            appendField("GUID", guid, message);
            appendFlag("DL", downloadFlag, message);
            appendField("UTC", utcTime, message);
            // NUM carries the item count that the second record holds; a null array counts as 0,
            // and two items give NUM 2.
            appendField("NUM", items != null ? Integer.toString(items.length) : "0", message);
            // TREF is sent only when downloadFlag is false.
            if (!downloadFlag) {
                appendField("TREF", templateRef, message);
            }
            message.append('\u001e');

            // Items are joined by '|', so {"a","b"} becomes a|b; a null array leaves this record
            // empty, but its closing separator is still written.
            if (items != null) {
                for (int n = 0; n < items.length; n++) {
                    if (n > 0) {
                        message.append('|');
                    }
                    message.append(items[n]);
                }
            }
            message.append('\u001e');
        } catch (Exception exception) {
            return null;
        }

        return message.toString();
    }
}
