/*
 * Requests updates for one table on top of GroupedMessage, which receives the section, request
 * groups and specified tables. This class only supplies the table-specific fields, through
 * appendExtra.
 */
package app.license;

import java.util.Map;

public final class TableUpdateRequest extends GroupedMessage {
    private String tableName = new String();
    private String lastSync = new String();
    private String checksum;
    private boolean fullTable;

    public TableUpdateRequest(CommService messageCode, String tableName, String section, String lastSync, String checksum, boolean fullTable, String[] requestGroups, Map<String, String> specifiedTables) {
        super(RequestCode.RequestTableUpdate, messageCode, section, requestGroups, specifiedTables);
        this.tableName = tableName;
        this.lastSync = lastSync;
        this.checksum = checksum;
        this.fullTable = fullTable;
    }

    /**
     * Adds the table name, last sync, checksum and full-table flag as TN, LS, CS and FT, in that
     * order.
     */
    @Override
    protected void appendExtra(StringBuilder message) {
        appendField("TN", tableName, message);
        appendField("LS", lastSync, message);
        appendField("CS", checksum, message);
        appendFlag("FT", fullTable, message);
    }
}
