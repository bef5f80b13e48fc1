/*
 * Builds a database sync request whose body opens with the required TL field holding the table
 * list, followed by the ENV, group and config-item fields that GroupedMessage appends.
 */
package app.license;

import java.util.Map;

public final class DatabaseSyncMessage extends GroupedMessage {

    public DatabaseSyncMessage(CommService commService,
                               String tableList,
                               String env,
                               String[] groups,
                               Map<String, String> configItems) {
        super(RequestCode.RequestDatabaseSync, commService, env, groups, configItems);
        this.tableList = tableList;
    }

    protected void appendExtra(StringBuilder body) {
        appendField("TL", tableList, body);
    }

    private String tableList;

}
