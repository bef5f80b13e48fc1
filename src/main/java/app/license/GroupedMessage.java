/*
 * Base for requests that carry an environment, up to five group strings and optional config items,
 * always passing true for requiresAck. A subclass supplies appendExtra, whose fields come first;
 * buildBody then adds ENV, G1 through G5 and one CI field per map entry. The environment here is
 * held apart from the one Message2 loads from CommService and is what the body's ENV field sends.
 */
package app.license;

import java.util.Iterator;
import java.util.Map;

public abstract class GroupedMessage extends Message2 {

    public GroupedMessage(RequestCode requestCode,
                          CommService commService,
                          String environment,
                          String[] argList,
                          Map<String, String> configItems) {
        super(requestCode, commService, true);
        this.configItems = configItems;
        env = environment;

        if (argList == null) {
            return;
        }

        // Only the first five entries of argList are kept; with three entries, G4 and G5 stay null
        // and are written as "G4^|" and "G5^|".
        int len = 5;
        if (len > argList.length) {
            len = argList.length;
        }

        for (int i = 0; i < len; i++) {
            setGroup(i, argList[i]);
        }
    }

    /**
     * Each entry becomes CI^key~"value"|, so key "mode" with value "x" gives CI^mode~"x"|; entries
     * follow the map's own iteration order.
     */
    private void appendConfigItems(StringBuilder buff) {
        Iterator it = configItems.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> item = (Map.Entry) it.next();
            buff.append("CI");
            buff.append('^');
            buff.append(item.getKey());
            buff.append('~');
            buff.append("\"" + item.getValue() + "\"");
            buff.append('|');
        }
    }

    /**
     * Indexes outside 0 to 4 are dropped without effect.
     */
    private void setGroup(int index, String group) {
        switch (index) {
            case 0:
                group1 = group;
                break;
            case 1:
                group2 = group;
                break;
            case 2:
                group3 = group;
                break;
            case 3:
                group4 = group;
                break;
            case 4:
                group5 = group;
                break;
            default:
                break;
        }
    }

    protected abstract void appendExtra(StringBuilder buff);

    protected String buildBody() {
        StringBuilder bodyBuffer = new StringBuilder();
        appendExtra(bodyBuffer);
        appendField("ENV", env, bodyBuffer);
        appendField("G1", group1, bodyBuffer);
        appendField("G2", group2, bodyBuffer);
        appendField("G3", group3, bodyBuffer);
        appendField("G4", group4, bodyBuffer);
        appendField("G5", group5, bodyBuffer);
        if (configItems != null) {
            appendConfigItems(bodyBuffer);
        }

        return bodyBuffer.toString();
    }

    private String env;
    private String group1;
    private String group2;
    private String group3;
    private String group4;
    private String group5;
    protected Map<String, String> configItems;

}
