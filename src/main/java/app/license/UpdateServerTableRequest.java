/*
 * Builds a request that writes column values to a server table: fixed tagged fields first, then an
 * optional CL section of key/value pairs. Column values come from setColumnValues, which must be
 * called before the body is built for them to be sent.
 */
package app.license;

import java.util.AbstractMap;
import java.util.ArrayList;

public final class UpdateServerTableRequest extends Message2 {
    private String parameters;
    private String environment;
    private String version, element, script;
    private ArrayList<AbstractMap.SimpleEntry<String, String>> columnValues;

    public UpdateServerTableRequest(CommService messageCode, String parameters, String environment, String script, String version, String element) {
        super(RequestCode.UpdateServerTable, messageCode, false);
        this.parameters = parameters;
        this.environment = environment;
        this.script = script;
        this.version = version;
        this.element = element;
    }

    @Override
    protected String buildBody() {
        StringBuilder message = new StringBuilder();

        appendField("PRM", parameters, message);
        appendField("ENV", environment, message);
        appendField("SCR", script, message);
        appendField("VER", version, message);
        appendField("ELEM", element, message);
        // Column values follow the CL tag as key/value pairs
        if (columnValues != null && columnValues.size() > 0) {
            message.append("CL");
            message.append('^');

            // Each pair is written as key, unit separator, value, group separator; the pairs
            // (A,1),(B,2) give CL^, then A, US, 1, GS, B, US, 2, GS, then one record separator.
            for (AbstractMap.SimpleEntry<String, String> pair : columnValues) {
                message.append(pair.getKey());
                message.append('\u001f');
                message.append(pair.getValue());
                message.append('\u001d');
            }
            message.append('\u001e');
        }

        return message.toString();
    }

    /**
     * Stores the caller's list reference without copying it, so later changes to that list show up
     * in the next body built.
     */
    public void setColumnValues(ArrayList<AbstractMap.SimpleEntry<String, String>> columnValues) {
        this.columnValues = columnValues;
    }
}
