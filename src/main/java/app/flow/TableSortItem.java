/*
 * Sorts the records of a table data source and continues on the "next" connector. parseParams
 * reads "ds" (the data source id), "next" and "met". getValidationMessages checks that the id
 * names a TableAction. execute resolves the record set by that id, repeats the table check,
 * requires the set to be open, and then calls sortRecords. When metrics are on, the finally block
 * logs the elapsed time and the sorted row count on every exit path.
 */
package app.flow;

import android.util.Log;

import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;

import java.util.ArrayList;

import app.core2.ActionType;
import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import session.ClientSession;
import util.StringBox;
import util.StringBoxHolder;
import util.StringUtils;
import util.Stopwatch;

public class TableSortItem extends AppElement
{
    //=========================================================================

    private String dataSourceId;
    private Pair2 nextConnector;

    //=========================================================================

    public TableSortItem(String id, String detail) {
        super(id, detail);
    }

    //=========================================================================

    private String getNextLabel() {
        return nextConnector == null ? "" : nextConnector.label;
    }

    @Override
    public boolean execute(ClientSession session, UserAction def) {
        // These stay 0 on every early return, so a failed run is logged with 0 rows.
        long rowsSorted = 0;
        long execTime = 0;
        boolean collectMetrics=shouldLogMetric(def);
        Stopwatch timer=new Stopwatch(collectMetrics);

        try {
            StringBoxHolder boxHolder = new StringBoxHolder();
            StringBox sessionHolder = new StringBox();

            // resolvePath fills boxHolder.box and sessionHolder.text as well as returning the
            // record set. Each of the three is checked in turn below.
            RecordSet recSet = RecordSet.resolvePath(session, dataSourceId, boxHolder, sessionHolder);
            if (recSet == null) {
                session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "InvalidRecSet"), dataSourceId));
                return false;
            }
            // The item that owns the resolved set must be a TableAction; any other owner is
            // reported as not a table.
            if (!(boxHolder.box instanceof TableAction)) {
                session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "ItemNotATable"), dataSourceId));
                return false;
            }
            // Non-empty text left in sessionHolder after resolution is treated as an invalid
            // record set, with the same message as a null set.
            if (!StringUtils.isEmpty(sessionHolder.text)) {
                session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "InvalidRecSet"), dataSourceId));
                return false;
            }
            if (!recSet.isOpen()) {
                session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "RecordSetNotOpen"), dataSourceId));
                return false;
            }
            // Only fileError stops the step, and it returns false without a report here. Any other
            // result continues to the "next" label.
            if (recSet.sortRecords(session) == RecordSet.ResultCode.fileError) {
                return false;
            }
            if (collectMetrics) {
                // sortedCount is read only when metrics are collected, since the count is used
                // nowhere else.
                rowsSorted = recSet.sortedCount;
            }
            session.appState.status = getNextLabel();
            return true;
        } finally {
            if (collectMetrics){
                execTime=timer.elapsedMillis();
                Log.d("TableSort", "Exec time is "+execTime+"rowsSorted value is "+rowsSorted);
                // The row count goes in the fourth argument with null in the third.
                // ReplicateLocalDBItem does the reverse, putting its pkg value third.
                MetricsLoggerHelper.writeAppItemMetricsRecordToFile(ActionType.TableSort,UserAction.unquote(getDetail()),null,String.valueOf(rowsSorted),String.valueOf(execTime),null);

            }
        }
    }

    //=========================================================================

    @Override
    public String getName() {
        return "TableSort";
    }

    @Override
    public String getParamSummary() {
        // An unset id is formatted by String.format as "[null]".
        return String.format("Source Table ID [%s];", dataSourceId);
    }

    //=========================================================================

    @Override
    public boolean parseParams(ClientSession session, ArrayList<String> params) {
        for (int i = 0; i < params.size(); i++) {
            String param = params.get(i);

            int colonPos = param.indexOf(':');
            if (colonPos < 1 || colonPos == param.length() - 1) {
                continue; // malformed parameter, skip it
            }
            // Keys are lowercased with the default locale, so "DS:abc" still sets the data source.
            String key = param.substring(0, colonPos).toLowerCase();
            String value = param.substring(colonPos + 1);

            if (key.equals("ds")) {
                dataSourceId = value;
            } else if (key.equals("next")) {
                nextConnector = parseConnector(value, "NextConnector");

            } else if (key.equals("met")) {
                // "met" turns metric collection on or off for shouldLogMetric, passing true to
                // parseYesNo.
                metricEnabled = UserAction.parseYesNo(value, true);

            }
        }
        return true;
    }
    public boolean parseMoreParams(ClientSession session, ArrayList<String> params) {
        // No follow-up parameter lines are read, and loading always reports success.
        return true;
    }

    //=========================================================================

    @Override
    public String getValidationMessages(UserAction app, String prefix, String suffix, int level) {
        StringBuilder sb = new StringBuilder();
        AppElement ae = null;

        // The data source checks form a single chain, so only the first failure among missing,
        // unknown and not-a-table is reported.
        if (StringUtils.isEmpty(dataSourceId)) {
            // This message passes an empty detail, while the other two data source messages pass
            // getDetail().
            UserAction.appendValidationError(sb, prefix, suffix, getName(), "",
                    LanguageManager.getMainString("ValidErr_DataSourceNotDefined"));

        } else if ((ae = app.items.findById(dataSourceId)) == null) {
            UserAction.appendValidationError(sb, prefix, suffix, getName(), getDetail(),
                    LanguageManager.getMainString("ValidErr_DataSourceUnrecognized"));

        } else if (!(ae instanceof TableAction)) {
            // The placeholders are filled with the given id and the literal item kind "Table".
            String[] args = {dataSourceId, "Table"};
            UserAction.appendValidationError(sb, prefix, suffix, getName(), getDetail(),
                    StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_ItemNotOneItem"), args));
        }
        // The "next" label is checked whatever the data source checks found.
        UserAction.validateItemRef(app, sb, prefix, suffix, getName(), getDetail(), getNextLabel(),
                LanguageManager.getMainString("NextItem_Next"), level);

        return sb.toString();
    }

    //=========================================================================

}
