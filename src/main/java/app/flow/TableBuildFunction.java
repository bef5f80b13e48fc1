/*
 * Copies rows from a source data set into a fixed-width target table as one step of a flow.
 * parseParams reads prefix:value parameters into the fields. getValidationMessages checks those
 * fields and compiles the field, filter and status formulas into fieldFormulas and the RefHolder
 * fields. execute then loads the filtered source rows, formats each row as a status character
 * followed by space-padded field text, appends it to the target record set and keeps the set's
 * sortedCount current. execute relies on validation having run first, because fieldFormulas and
 * the holders are only filled there.
 */
package app.flow;

import android.util.Log;

import app.core2.ActionType;
import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import app.listdata.DataRow;
import app.listdata.ListData;
import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;
import formula.Formula;
import session.ClientSession;
import util.IntBox;
import util.ItemHolder;
import util.RefHolder;
import util.ServiceRegistry;
import util.SessionHolder;
import util.Stopwatch;
import util.StringBox;
import util.StringBoxHolder;
import util.StringUtils;

import java.util.ArrayList;

public final class TableBuildFunction extends AppElement {

    /**
     * Compiled source status formula: filled through validateStatusChar during validation and
     * passed with the filter to ListData.createFromDataSource in execute.
     */
    private RefHolder sourceEval = new RefHolder();
    /**
     * Compiled filter formula: filled during validation from the fltr parameter, or from the
     * constant formula "1" when no filter was given.
     */
    private RefHolder filterEval = new RefHolder();
    /**
     * Compiled target status formula, evaluated once per row in execute so each row can get its
     * own status character.
     */
    private RefHolder targetStatusEval = new RefHolder();

    // Input
    private ArrayList<String> fieldValues = new ArrayList<String>();
    /**
     * One compiled formula per fieldValues entry, in the same order, added by
     * getValidationMessages. Validation requires the entry count to match the target table's field
     * count, so position j here lines up with field j of the target layout.
     */
    private ArrayList<Formula> fieldFormulas = new ArrayList<>();
    private String filter;

    /**
     * Either an item id or "item.field". Validation looks up the part before the first dot as the
     * item and resolves the rest inside that item's field layout.
     */
    private String sourceDataSet = "";
    private String sourceStatus = "";
    private String targetDataSet = "";

    /**
     * When exactly one character long, it is the default status written at the start of each new
     * record. '*' is rejected at run time, and any other length leaves the default as a single
     * space.
     */
    private String targetStatus = "";

    // Return
    private Pair2 nextConnector;



    public TableBuildFunction(String id, String detail) {

        super(id, detail);
    }


    private String getNextConnector() {

        // An empty string means no next item; the result becomes the session status after a
        // successful run.
        return (nextConnector == null) ? "" : nextConnector.label;
    }


    @Override
    public boolean execute(ClientSession s, UserAction appDef) {

        // Out-holders filled by RecordSet.resolvePath: the item the path named and any error text
        // produced while resolving it.
        StringBoxHolder targetTable = new StringBoxHolder();
        SessionHolder execSession = new SessionHolder();
        StringBox errorRecord = new StringBox();

        // The stopwatch and the counters below only feed the metrics record written in the finally
        // block, which also runs on every early return false.
        boolean needMetric = shouldLogMetric(appDef);
        Stopwatch stopwatch = new Stopwatch(needMetric);

        int noOfRows = 0;
        long bytesWritten = 0;

        try {

            // Create a fields array
            ArrayList<FormulaField> items = new ArrayList<FormulaField>();

            // Each compiled formula is wrapped in a FormulaField so the data source computes one
            // output column per formula for every row.
            for (Formula f : fieldFormulas) {
                FormulaField formulaField = new FormulaField();
                formulaField.currentValue = new RefHolder();
                formulaField.currentValue.ref = f;
                items.add(formulaField);
            }

            // A null result, or one with no groups, skips the whole write block; the method still
            // sets the next connector and returns true.
            ListData listData = ListData.createFromDataSource(sourceDataSet, sourceEval.ref, filterEval.ref, null, items, null);
            if (listData != null && listData.getGroupCount() > 0) {

                ServiceRegistry.logger.logError(3, "ListData loaded with Data from Complex Data Source " + sourceDataSet, null);

                // Resolves the target path to an open record set. The target must be a
                // TableAction, with no resolve error and an open set, or the method stops with a
                // session error.
                RecordSet r = RecordSet.resolvePath(s, targetDataSet, targetTable, errorRecord);

                if (r == null) {

                    s.addError(StringUtils.formatWithString(LanguageManager.getString(0, "InvalidRecSet"), targetDataSet));
                    return false;
                }

                if (!(targetTable.box instanceof TableAction)) {

                    s.addError(StringUtils.formatWithString(LanguageManager.getString(0, "ItemNotATable"), targetDataSet));
                    return false;

                } else if (!StringUtils.isEmpty(errorRecord.text)) {

                    s.addError(StringUtils.formatWithString(LanguageManager.getString(0, "InvalidRecSet"), targetDataSet));
                    return false;

                } else if (!r.isOpen()) {

                    s.addError(StringUtils.formatWithString(LanguageManager.getString(0, "RecordSetNotOpen"), targetDataSet));
                    return false;

                } else{

                    // Status to use : Target Status
                    String statusChar = " ";
                    // A '*' status is refused here and again for formula results below. Any other
                    // single character replaces the blank default.
                    if (targetStatus.length() == 1) {
                        if (targetStatus.charAt(0) == '*') {
                            s.addError(StringUtils.formatWithString(LanguageManager.getString(0, "ValidErr_StatusCharAllStatus"),
                                    LanguageManager.getString(0, "FormulaTargetStatusCharacter")));
                            return false;
                        } else {
                            statusChar = targetStatus;
                        }
                    }

                    // Fields in the Record Set
                    ArrayList<TypedValue2> pFields = r.getStructure().fields;

                    // The caller's current record and buffer are saved, because reading the last
                    // record and appending both move the cursor; they are put back after the loop.
                    long originalRecNo = r.currentRecord;
                    String originalBuffer = r.currentData;

                    StringBox lastBuffer = new StringBox();

                    long previousRecordCount = r.recordCount;

                    // The last existing record is read so the first appended row can be
                    // key-compared against it. With an empty set the comparison base is an empty
                    // string.
                    if (previousRecordCount > 0) {
                        r.seekRecord(s, previousRecordCount - 1);
                        r.readCurrent(s, lastBuffer);
                    } else {
                        lastBuffer.text = "";
                    }


                    // The key names decide whether sort tracking runs at all; the parallel index
                    // array maps each key to its position in pFields.
                    String[] keyFields = r.getKeyFieldNames();
                    int[] keyFieldIndexes = r.getFieldIndexes();

                    // Only group 0 of the loaded data is copied.
                    for (int i = 0; i < listData.getItemCount(0); i++) {

                        DataRow dataRow = listData.getItem(i, 0);

                        StringBuilder sb = new StringBuilder();

                        boolean failed = false;

                        sb.setLength(0);

                        // TargetStatus formula result
                        if (targetStatusEval != null) {
                            // A zero result means the formula evaluated. Its text must then be
                            // exactly one character and not '*', and it overrides statusChar for
                            // this row and for later rows. Any failure stops the whole build,
                            // leaving rows already added in place.
                            if (targetStatusEval.ref.evaluateWithResult(s, execSession) == 0) {

                                if (execSession.session.text.length() != 1) {
                                    s.addError(StringUtils.formatWithString(LanguageManager.getString(0, "ValidErr_StatusCharBadData"),
                                            LanguageManager.getString(0, "FormulaTargetStatusCharacter")));
                                    failed = true;
                                } else {
                                    if (execSession.session.text.charAt(0) == '*') {
                                        s.addError(StringUtils.formatWithString(LanguageManager.getString(0, "ValidErr_StatusCharAllStatus"),
                                                LanguageManager.getString(0, "FormulaTargetStatusCharacter")));
                                        failed = true;
                                    } else {
                                        statusChar = execSession.session.text;
                                    }
                                }
                            } else {
                                s.addError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"),
                                        LanguageManager.getString(0, "FormulaTargetStatusCharacter")));
                                failed = true;
                            }

                            if (failed) {
                                return false;
                            }
                        }


                        // Record layout is the status character, then each field's text
                        // right-padded with spaces to its declared length.
                        sb.append(statusChar);

                        for (int j = 0; j < pFields.size(); j++) {


                            TypedValue2 v = pFields.get(j);

                            // Text longer than the field aborts the build rather than truncating
                            // it. Example: with status 'A' and fields of length 3 and 5 holding
                            // "ab" and "xyz", the record is "Aab xyz  ", nine characters.
                            if (dataRow.getFieldText(j).length() > v.length) {

                                s.addError(StringUtils.formatWithString(LanguageManager.getMainString("DataTooLongForField"), v.text));
                                return false;

                            } else {

                                sb.append(dataRow.getFieldText(j));
                                // Pad to field length
                                for (int addSpace = dataRow.getFieldText(j).length(); addSpace < v.length; addSpace++) {
                                    sb.append(' ');
                                }

                            }

                        }


                        String stringToAdd = sb.toString();
                        // Counts characters, not encoded bytes, for the metrics record.
                        bytesWritten += stringToAdd.length();

                        if (r.addRecord(s, stringToAdd)) {


                            // Sort tracking only runs for tables that declare key fields.
                            // sortedCount counts how many leading records are known to be in key
                            // order.
                            if (keyFields != null && keyFields.length > 0) {

                                long recCount = r.recordCount;
                                long recSorted = r.sortedCount;


                                // The sorted prefix can only grow when it covered every record
                                // before this one. Example: five records with sortedCount 5 make
                                // the sixth eligible, but with sortedCount 3 nothing is checked
                                // and the count stays behind.
                                if (recCount == recSorted + 1) {

                                    // A single record is always sorted, so the count becomes 1
                                    // without comparing.
                                    if (recCount == 1) {

                                        r.sortedCount = 1;
                                        lastBuffer.text = stringToAdd;

                                    } else {

                                        boolean inOrder = true;

                                        // Each key's fixed-width slice, taken at the field's
                                        // column and length, is compared as a string against the
                                        // same slice of the previous record. The row counts as in
                                        // order unless some key slice compares lower.
                                        for (int h = 0; h < keyFields.length; h++) {

                                            int start = pFields.get(keyFieldIndexes[h]).column;
                                            int length = pFields.get(keyFieldIndexes[h]).length;

                                            String sub1 = StringUtils.substringLength(stringToAdd, start, length);
                                            String sub2 = StringUtils.substringLength(lastBuffer.text, start, length);


                                            if (sub1.compareTo(sub2) < 0) {

                                                inOrder = false;
                                                break;
                                            }
                                        }

                                        // Only in-order rows move the comparison base forward.
                                        // After an out-of-order row, sortedCount stays behind
                                        // recordCount, so later rows fail the count check above.
                                        if (inOrder) {

                                            r.sortedCount = r.recordCount;
                                            lastBuffer.text = stringToAdd;
                                        }
                                    }
                                }

                            }

                        } else {

                            // A failed append stops the build at once, without writing the header
                            // or restoring the cursor.
                            return false;
                        }
                        noOfRows++;
                    }

                    // The header is written once after all appends, not once per row.
                    r.writeHeader(s);

                    // A saved position of -1 means no record was current, so there is nothing to
                    // restore.
                    if (originalRecNo > -1) {

                        r.seekRecord(s, originalRecNo);
                        r.setRecordBuffer(s, originalBuffer);
                    }

                }
            }

            s.appState.status = getNextConnector();

            return true;

        } finally {
            // Metrics are written whether the method succeeds, fails or throws. bytesWritten and
            // noOfRows reflect only what was done before the method stopped.
            if (needMetric) {
                long execTime = stopwatch.elapsedMillis();
                Log.d("TableBuild", "Exec time is " + execTime);

                String metDetail = String.valueOf(bytesWritten);
                String optional1 = String.valueOf(noOfRows);
                String optional2 = String.valueOf(execTime);

                MetricsLoggerHelper.writeAppItemMetricsRecordToFile(ActionType.TableBuild, UserAction.unquote(getDetail()), metDetail, optional1, optional2, null);
            }
        }
    }

    @Override
    public String getName() {
        return "TableBuild";
    }


    @Override
    public String getParamSummary() {

        // Summary of the data set ids and status characters; field values, filter and connector
        // are not included.
        String summary = String.format("Source ID [%s];Source Status [%s];Target ID [%s];Target Status [%s];",
                sourceDataSet,
                sourceStatus,
                targetDataSet,
                targetStatus);

        return summary;
    }


    @Override
    public boolean parseParams(ClientSession s, ArrayList<String> params) {

        ArrayList<String> splitList;

        for (int i = 0; i < params.size(); i++) {

            String p = params.get(i);

            int iPos = p.indexOf(':');
            // Entries with no colon, a colon first, or nothing after the colon are skipped.
            // Example: "tds:Orders" gives prefix "tds" and value "Orders", but "tds:" is ignored.
            // Prefixes are matched case-insensitively.
            if (iPos < 1 || iPos == p.length() - 1) continue;

            String prefix = p.substring(0, iPos).toLowerCase();
            String value = p.substring(iPos + 1);

            if (prefix.equals("sds")) {

                // Only the first occurrence of each of these single-value parameters is kept;
                // later duplicates are ignored.
                if (StringUtils.isEmpty(sourceDataSet)) sourceDataSet = value;

            } else if (prefix.equals("ss")) {

                if (StringUtils.isEmpty(sourceStatus)) sourceStatus = UserAction.unquote(value);

            } else if (prefix.equals("fltr")) {

                if (StringUtils.isEmpty(filter)) filter = UserAction.unquote(value);

            } else if (prefix.equals("tds")) {

                if (StringUtils.isEmpty(targetDataSet)) targetDataSet = value;

            } else if (prefix.equals("ts")) {

                if (StringUtils.isEmpty(targetStatus)) targetStatus = UserAction.unquote(value);

            } else if (prefix.equals("f")) {


                // Split into array by delimiter semicolon
                try {

                    // Each f parameter adds to fieldValues, so several f entries concatenate in
                    // order. A split failure silently drops that entry's values.
                    splitList = UserAction.splitQuoted(value, ';');
                    for (int v = 0; v < splitList.size(); v++) {

                        p = splitList.get(v);

                        fieldValues.add(UserAction.unquote(p));
                    }

                } catch (Exception e) {
                    // Do nothing
                }


            } else if (prefix.equals("next")) {

                nextConnector = parseConnector(value, "NextConnector");

            } else if (prefix.equals("met")) {
                metricEnabled = UserAction.parseYesNo(value, true);
            }
        }

        // With no ss parameter the source status defaults to '*'.
        if (StringUtils.isEmpty(sourceStatus)) sourceStatus = String.valueOf('*');

        return true;
    }


    @Override
    public boolean parseMoreParams(ClientSession s, ArrayList<String> errors) {

        // No extra parsing is needed; everything is read in parseParams and compiled during
        // validation.
        return true;

    }


    /**
     * Verify the parameters used by this instruction are valid.
     *
     * @param appDef The instruction's parent UserAction.
     * @param prefix Prefix passed along with each reported error.
     * @param suffix Suffix passed along with each reported error.
     * @param offset An index for reporting error information.
     * @return A string containing any validation error messages detected, or an empty string if there were no problems.
     */
    @Override
    public String getValidationMessages(UserAction appDef, String prefix, String suffix, int level) {

        StringBuilder errors = new StringBuilder();

        RefHolder fieldFormula = new RefHolder();
        IntBox errorStart = new IntBox();
        IntBox errorLength = new IntBox();

        if (StringUtils.isEmpty(sourceDataSet)) {
            UserAction.appendValidationError(errors, prefix, suffix, getName(), getDetail(), LanguageManager.getMainString("ValidErr_SourceDataSetNotDefined"));
        } else {

            String srcName = sourceDataSet;

            // Only the part before the first dot names the item. Example: "Orders.Lines" looks up
            // "Orders" and later resolves "Lines" inside its layout.
            int iPos = srcName.indexOf('.');
            if (iPos != -1) {
                srcName = srcName.substring(0, iPos);
            }

            AppElement appElement = appDef.items.findById(srcName);

            FieldLayout fieldLayout = null;

            if (appElement == null) {
                UserAction.appendValidationError(errors, prefix, suffix, getName(), getDetail(), LanguageManager.getMainString("ValidErr_DataSourceUnrecognized"));
            } else {

                // Only download, query and table items carry a field layout that can act as a
                // source; any other item type is reported.
                if (appElement instanceof DownloadItem) {

                    DownloadItem downloadItem = (DownloadItem) appElement;
                    fieldLayout = downloadItem.dataSet;

                } else if (appElement instanceof QuerySource) {

                    QuerySource querySource = (QuerySource) appElement;
                    fieldLayout = querySource.dataSet;

                } else if (appElement instanceof TableAction) {

                    TableAction tableAction = (TableAction) appElement;
                    fieldLayout = tableAction.dataSet;

                } else {
                    UserAction.appendValidationError(errors, prefix, suffix, getName(), getDetail(), LanguageManager.getMainString(
                            "ValidErr_DataSourceNotDataSource"));
                }
            }

            // The field part is only checked when the item was recognised and the id contained a
            // dot. The resolved field must be of type 3, otherwise it is reported as not a data
            // source.
            if (fieldLayout != null && iPos > -1) {

                ItemHolder itemHolder = new ItemHolder();


                if (!fieldLayout.resolveField(sourceDataSet.substring(iPos + 1), itemHolder)) {

                    UserAction.appendValidationError(errors, prefix, suffix, getName(), getDetail(), LanguageManager.getMainString("ValidErr_DataSourceUnrecognized"));
                } else if (itemHolder.item.type != 3) {

                    UserAction.appendValidationError(errors, prefix, suffix, getName(), getDetail(), LanguageManager.getMainString("ValidErr_DataSourceNotDataSource"));
                }
            }
        }

        if (StringUtils.isEmpty(targetDataSet)) {

            UserAction.appendValidationError(errors, prefix, suffix, getName(), getDetail(), LanguageManager.getMainString("ValidErr_TargetDataSetNotDefined"));

        } else {

            // The target id is looked up whole, without splitting at a dot.
            AppElement relatedTable = appDef.items.findById(targetDataSet);

            if (relatedTable == null) {
                UserAction.appendValidationError(errors, prefix, suffix, getName(), getDetail(), StringUtils.formatWithString(LanguageManager.getMainString(
                        "ValidErr_ItemDoesNotExist"), targetDataSet));
            } else {

                if (relatedTable instanceof TableAction) {

                    TableAction tableAction = (TableAction) relatedTable;

                    // One value entry is needed per target field, including empty ones, so
                    // positions line up with the record layout used in execute.
                    if (fieldValues.size() != tableAction.dataSet.fields.size()) {
                        UserAction.appendValidationError(errors, prefix, suffix, getName(), getDetail(), LanguageManager.getMainString("ValidErr_ValueCountNotFieldCount"));

                    } else {

                        // Verify all Formulas are valid.
                        int f = 0;

                        for (int i = 0; i < fieldValues.size(); i++) {

                            // Non-empty entries are compiled and must yield type 1, reported as
                            // the string type. Only entries that compile and have that type are
                            // added to fieldFormulas, so a failure here leaves the list shorter
                            // than the field list.
                            if (!StringUtils.isEmpty(fieldValues.get(i))) {

                                f++;


                                int result = Formula.parseInternal(appDef, fieldValues.get(i), null, fieldFormula, errorStart, errorLength);
                                if (result != 0) {
                                    UserAction.appendFormulaError(errors, prefix, suffix, getName(), getDetail(), LanguageManager.getMainString("FormulaField"), result, fieldValues.get(i),
                                            errorStart.count, errorLength.count);
                                } else if (fieldFormula.ref.getType() != 1) {

                                    String[] substitutions = new String[2];
                                    substitutions[0] = LanguageManager.getMainString("FormulaField");
                                    substitutions[1] = LanguageManager.getMainString("TypeString");

                                    UserAction.appendValidationError(errors, prefix, suffix, getName(), getDetail(), StringUtils.formatPlaceholders(LanguageManager.getMainString(
                                            "ValidErr_FormulaResWrongType"), substitutions));
                                } else {

                                    fieldFormulas.add(fieldFormula.ref);
                                }

                            } else {
                                // An empty entry gets appDef.valueHolder's formula, which keeps
                                // each later formula at its field's position.
                                fieldFormulas.add(appDef.valueHolder.ref);
                            }
                        }

                        // At least one non-empty value is required; a list made only of empty
                        // entries is an error.
                        if (f == 0) {
                            UserAction.appendValidationError(errors, prefix, suffix, getName(), getDetail(), LanguageManager.getMainString("ValidErr_NoFieldValuesDefined"));
                        }
                    }
                } else {

                    String[] substitutions = new String[2];
                    substitutions[0] = targetDataSet;
                    substitutions[1] = "Table";

                    UserAction.appendValidationError(errors, prefix, suffix, getName(), getDetail(), StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_ItemNotOneItem"), substitutions));
                }
            }
        }

        // The ids are compared as whole strings, so "Orders.Lines" and "Orders" are not caught
        // here.
        if (sourceDataSet.equals(targetDataSet)) UserAction.appendValidationError(errors, prefix, suffix, getName(), getDetail(), LanguageManager.getMainString("ValidErr_SourceIsTarget"));

        // The source status may be '*' (last argument true), while the target status may not,
        // which matches the run-time check in execute.
        UserAction.validateStatusChar(appDef, errors, prefix, suffix, getName(), getDetail(), sourceStatus, LanguageManager.getMainString("FormulaSourceStatusCharacter"),
                sourceEval, true);

        UserAction.validateStatusChar(appDef, errors, prefix, suffix, getName(), getDetail(), targetStatus, LanguageManager.getMainString("FormulaTargetStatusCharacter"),
                targetStatusEval, false);

        UserAction.validateItemRef(appDef, errors, prefix, suffix, getName(), getDetail(), getNextConnector(), LanguageManager.getMainString("NextItem_Next"), level);




        // Without a filter, the constant "1" is compiled so execute always has a filter formula to
        // pass. A given filter must yield type 2, reported as the number type.
        if (StringUtils.isEmpty(filter)) {
            Formula.parseInternal(appDef, "1", null, filterEval, errorStart, errorLength);
        } else {
            int result = Formula.parseInternal(appDef, filter, null, filterEval, errorStart, errorLength);
            if (result != 0) {
                UserAction.appendFormulaError(errors, prefix, suffix, getName(), getDetail(), LanguageManager.getMainString("FormulaFilter"), result, filter,
                        errorStart.count, errorLength.count);
            } else if (filterEval.ref.getType() != 2) {

                String[] substitutions = new String[2];
                substitutions[0] = LanguageManager.getMainString("FormulaFilter");
                substitutions[1] = LanguageManager.getMainString("TypeNumber");

                UserAction.appendValidationError(errors, prefix, suffix, getName(), getDetail(), StringUtils.formatPlaceholders(LanguageManager.getMainString(
                        "ValidErr_FormulaResWrongType"), substitutions));
            }
        }

        return errors.toString();
    }
}
