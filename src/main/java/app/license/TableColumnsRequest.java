/*
 * Asks for the columns of one table in a given environment and version, sent as TN, ENV and Ver.
 */
package app.license;

public final class TableColumnsRequest extends Message2 {
    private String tableName;
    private String environment;
    private String version;

    public TableColumnsRequest(CommService messageCode, String tableName, String environment, String version) {
        // The body carries no trailing record separator; the fields are returned exactly as
        // appended.
        super(RequestCode.TableColumns, messageCode, false);
        this.tableName = tableName;
        this.environment = environment;
        this.version = version;
    }

    @Override
    protected String buildBody() {
        StringBuilder message = new StringBuilder();

        appendField("TN", tableName, message);
        appendField("ENV", environment, message);
        appendField("Ver", version, message);

        return message.toString();
    }
}
