/*
 * Builds lists of DataRow items split into ListDataGroup sections, from a record set, a query
 * source, static config items or a wire data source. The record set and query paths walk every row
 * and evaluate the caller's status, filter, line, field, group and value formulas against it. Each
 * kept row becomes one DataRow whose key is the line result and whose values are the field
 * results. A row starts a new group only when its value text differs from the group just before
 * it. The remaining methods are read-only lookups over the finished groups by group index and item
 * index.
 */
package app.listdata;

import com.brinetia.mobileclient.appmain.AppMain;
import com.obsavio.android.container.WireContainer;

import app.datasource.DataSource;
import app.flow.ConfigItem;
import app.flow.FieldLayout;
import app.flow.FormulaEntry;
import app.flow.FormulaField;
import app.flow.QuerySource;
import app.flow.RecordSet;
import app.flow.RecordTree;
import app.flow.TypedValue2;
import app.language.LanguageManager;
import util.IntBox;
import util.ServiceRegistry;
import util.RefHolder;
import util.SessionHolder;
import util.StringBox;
import util.StringBoxHolder;
import util.StringUtils;
import formula.Formula;
import formula.FormulaErrorMessages;
import formula.Value;
import session.ClientSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ListData {
    /**
     * Groups in the order they were created. The same key can appear in more than one group when
     * the rows with that key are not next to each other.
     */
    private List<ListDataGroup> groups = null;

    private ListData() {
        this.groups = new ArrayList<ListDataGroup>();
    }

    /**
     * Returns null when a field formula fails to parse. Returns an empty ListData (no groups) when
     * the path is empty, the record set is not open or it has no records.
     */
    public static ListData loadFromDataSource(final String recordSetPath, final Formula status, final Formula filter) {
        ListData data = new ListData();
        StringBoxHolder outPath = new StringBoxHolder();
        StringBox outKey = new StringBox();

        if (!StringUtils.isEmpty(recordSetPath)) {
            // evaluating the datasource path
            final RecordSet recordSet = RecordSet.resolvePath(AppMain.controller, recordSetPath, outPath, outKey);
            if (recordSet.isOpen()) {
                if (recordSet.recordCount > 0) {
                    // creating dummy extraction formulas (current values)
                    FieldLayout fields = recordSet.structure;
                    ArrayList<FormulaField> fieldsList = new ArrayList<FormulaField>(fields.fields.size());
                    // One extraction formula "path.field" is parsed for each field of the record
                    // set, so column i of every DataRow holds the current value of field i.
                    for (TypedValue2 field : fields.fields) {
                        RefHolder errorMessage = new RefHolder();
                        IntBox errorPosition = new IntBox();
                        IntBox fieldSize = new IntBox();
                        int res = Formula.parseInternal(AppMain.controller.tableModel,
                                                                      StringUtils.formatPlaceholders("{0}.{1}", recordSetPath, field.text),
                                                                      null, errorMessage, errorPosition, fieldSize);
                        if (res != 0) {
                            ServiceRegistry.logger.logError(1, "Error " + FormulaErrorMessages.messages[res] + " in evaluating formula " + StringUtils.formatPlaceholders("{0}.{1}",
                                    recordSetPath, field.text), null);
                            return null;
                        }
                        FormulaField formula = new FormulaField();
                        // The holder passed as the fourth argument of parseInternal is kept as the
                        // field's current value; its ref is the formula evaluated for each record
                        // later on.
                        formula.currentValue = errorMessage;
                        fieldsList.add(formula);
                    }

                    ServiceRegistry.logger.logError(3, "Going to create ListData for datasource " + recordSetPath, null);

                    // The table model's value holder is passed as the line formula, so each row's
                    // key is that formula's text. No value formula is passed, so all rows share
                    // one unkeyed group.
                    data = ListData.createFromDataSource(recordSetPath, status, filter, AppMain.controller.tableModel.valueHolder.ref, fieldsList, null);
                } else {
                    ServiceRegistry.logger.logError(1, "Total Record count is 0 for datasource " + recordSetPath, null);
                }
            }
        }

        return data;
    }

    /**
     * Walks a query source's rows instead of a record set and evaluates each formula with the flag
     * set to true. It builds groups in the same way as createGroupedFromDataSource, but it
     * evaluates the line formula before the filter and has no status character check.
     */
    private static ListData createFromFormulas(final String queryName, final Formula status, final Formula filter, final Formula line, ArrayList<FormulaField> fields, final Formula value, final ArrayList<FormulaEntry> firstGroup, final ArrayList<FormulaEntry> secondGroup) {
        ListData data = new ListData();
        // Marks the list so that firstNonEmptyValue passes true as the evaluation flag, as the
        // other formulas in this path do.
        data.fromFormula = true;
        QuerySource query = (QuerySource) AppMain.controller.tableModel.items.findById(queryName);
        RecordTree tree = query.tree;

        // creating a DataRows from the root of the query
        List<Formula> formulas = new ArrayList<Formula>();
        formulas.add(status);
        formulas.add(filter);
        formulas.add(line);
        formulas.add(value);
        for (FormulaField f : fields) {
            formulas.add(f.currentValue.ref);
            formulas.add(f.previousValue.ref);
        }
        // The status, filter, line and value formulas, then the current and previous formula of
        // each field, are handed to DataRows in this order along with the query's stored
        // attributes.
        DataRows rows = DataRows.fromData(queryName, tree.getRoot(), (Map<String, Object>) AppMain.controller.appState.attributes.get(queryName), formulas);
        // The rows are registered under the query name before any formula is evaluated, and they
        // stay registered after this method returns.
        AppMain.controller.hostOpenStates.put(queryName, rows);

        // evaluating formulas for each row
        if (rows.rowCount() > 0) {
            rows.moveToFirst();
            final SessionHolder lineResult = new SessionHolder();
            final SessionHolder valueResult = new SessionHolder();
            final SessionHolder filterResult = new SessionHolder();
            ListDataGroup group = null;
            for (long r = 0; r < rows.rowCount(); r++) {
                // evaluating the line formula
                String lineKey = null;
                if (line != null) {
                    int lineErrorCode = line.evaluateWithFlag(AppMain.controller, lineResult, true);
                    if (lineErrorCode != 0) {
                        AppMain.controller.showMessage(String.format(LanguageManager.getMainString("EvalFormulaErr"), LanguageManager.getMainString("FormulaLine")));
                        return null;
                    }
                    lineKey = lineResult.session.text;
                }
                // evaluating the filter
                if (filter != null) {
                    int filterErrorCode = filter.evaluateWithFlag(AppMain.controller, filterResult, true);
                    if (filterErrorCode != 0) {
                        AppMain.controller.showMessage(String.format(LanguageManager.getMainString("EvalFormulaErr"), LanguageManager.getMainString("FormulaFilter")));
                        return null;
                    }
                    if (filterResult.session.number == 0.0) {
                        // filtering out, on to the next line
                        rows.moveToNext();
                        continue;
                    }
                }
                // evaluating fields (current data)
                String[] newRow = new String[fields.size()];
                SessionHolder r2 = new SessionHolder();
                for (int i = 0; i < fields.size(); i++) {
                    int code = fields.get(i).currentValue.ref.evaluateWithFlag(AppMain.controller, r2, true);
                    if (code != 0) {
                        AppMain.controller.showMessage(String.format(LanguageManager.getMainString("EvalFormulaErr"), LanguageManager.getMainString("FormulaValue")));
                        return null;
                    }
                    Value fieldValue = r2.session;
                    // Type 1 is stored as text and type 2 as its number converted with
                    // String.valueOf. A result of any other type leaves that column null.
                    if (fieldValue.type == 1) {
                        newRow[i] = fieldValue.text;
                    } else if (fieldValue.type == 2) {
                        newRow[i] = String.valueOf(fieldValue.number);
                    }
                }
                // evaluating groups
                String firstGroupVal = firstGroup != null && firstGroup.size() > 0 ? data.firstNonEmptyValue(firstGroup) : null;
                String secondGroupVal = secondGroup != null && secondGroup.size() > 0 ? data.firstNonEmptyValue(secondGroup) : null;

                // evaluating the value
                String valueText = null;
                if (value != null) {
                    int valueErrorCode = value.evaluateWithFlag(AppMain.controller, valueResult, true);
                    if (valueErrorCode != 0) {
                        AppMain.controller.showMessage(String.format(LanguageManager.getMainString("EvalFormulaErr"), LanguageManager.getMainString("FormulaValue")));
                        return null;
                    }
                    valueText = valueResult.session.text;
                }
                // setting up the data structure
                if (StringUtils.isEmpty(valueText)) {
                    if (group == null) {
                        group = new ListDataGroup();
                        data.groups.add(group);
                    }
                } else {
                    if (group == null || !valueText.equals(group.getKey())) {
                        group = new ListDataGroup(valueText);
                        data.groups.add(group);
                    }
                }

                DataRow newListRow =  data.createItem(lineKey, newRow, firstGroupVal, secondGroupVal);
                group.getItems().add(newListRow);
                rows.moveToNext();
            }
        }

        return data;
    }

    // datasource created based on record set, static
    public static ListData createFromDataSource(final String recordSetPath, final Formula status,
                                                final Formula filter, final Formula line,
                                                final ArrayList<FormulaField> fields, final Formula value){
        return ListData.createGroupedFromDataSource(recordSetPath, status, filter, line, fields, value, null, null);
    }

    /**
     * Returns null on any formula error, read error or exception. Returns an empty ListData when
     * the path is empty, the record set is not open or it has no records.
     */
    public static ListData createGroupedFromDataSource(final String recordSetPath, final Formula status,
                                                       final Formula filter, final Formula line,
                                                       final ArrayList<FormulaField> fields, final Formula value,
                                                       final ArrayList<FormulaEntry> firstGroup,
                                                       final ArrayList<FormulaEntry> secondGroup) {
        ListData data = new ListData();

        if (!StringUtils.isEmpty(recordSetPath)) {
            try {
                // Query sources take the formula-driven path, which also handles groups.
                if (AppMain.controller.isQuerySource(recordSetPath)) {
                    return ListData.createFromFormulas(recordSetPath, status, filter, line, fields, value, firstGroup, secondGroup);
                }

                StringBoxHolder outPath = new StringBoxHolder();
                StringBox outKey = new StringBox();
                // evaluating the datasource path
                final RecordSet recordSet = RecordSet.resolvePath(AppMain.controller, recordSetPath, outPath, outKey);
                if (recordSet.isOpen()) {
                    if (recordSet.recordCount > 0) {
                        // evaluating the status character
                        SessionHolder statusCharacterResult = new SessionHolder();
                        int errorCode = status.evaluateWithResult(AppMain.controller, statusCharacterResult);
                        if (errorCode != 0) {
                            AppMain.controller.showMessage(String.format(LanguageManager.getMainString("EvalFormulaErr"), LanguageManager.getMainString("FormulaStatusCharacter")));
                            return null;
                        }
                        // The status formula has to give exactly one character. '*' keeps every
                        // record; any other character keeps only the records whose status text
                        // starts with that character.
                        if (statusCharacterResult.session.text.length() != 1) {
                            AppMain.controller.showMessage(String.format(LanguageManager.getMainString("ValidErr_StatusCharBadData"), LanguageManager.getMainString("FormulaStatusCharacter")));
                            return null;
                        }
                        char asterisk = '*';
                        final char statusChar = statusCharacterResult.session.text.charAt(0);

                        // The record set's position and buffer are saved here so that the finally
                        // block can put them back after the scan moves the cursor.
                        long currentRecord = recordSet.currentRecord;
                        String currentData = recordSet.currentData;
                        StringBox statusBox = new StringBox();
                        final SessionHolder filterResult = new SessionHolder();
                        final SessionHolder lineResult = new SessionHolder();
                        final SessionHolder valueResult = new SessionHolder();

                        try {
                        recordSet.seekRecord(AppMain.controller, 0);
                        ListDataGroup currentGroup = null;
                        for (long r = 0; r < recordSet.recordCount; r++) {

                            // Percentage of records already visited, truncated. For example, r =
                            // 50 of 200 records gives 25.
                            int progressPercentage = (int) (((double) r / recordSet.recordCount) * 100);
                            ServiceRegistry.applicationLoader.setProgress(progressPercentage);

                            if (recordSet.readCurrent(AppMain.controller, statusBox) == RecordSet.ResultCode.fileError) {
                                AppMain.controller.showMessage(LanguageManager.getMainString("ReadingFromSource"));
                                return null;
                            }
                            // checking the status character
                            if (statusChar != asterisk && statusBox.text.charAt(0) != statusChar) {
                                continue; // on to the next record
                            }

                            // evaluating the filter
                            if (filter != null) {
                                int filterErrorCode = filter.evaluateWithResult(AppMain.controller, filterResult);
                                if (filterErrorCode != 0) {
                                    AppMain.controller.showMessage(String.format(LanguageManager.getMainString("EvalFormulaErr"), LanguageManager.getMainString("FormulaFilter")));
                                    return null;
                                }
                                if (filterResult.session.number == 0.0) {
                                    // filtering out, on to the next record
                                    continue;
                                }
                            }

                            // evaluating the line formula
                            String lineKey = null;
                            if (line != null) {
                                int lineErrorCode = line.evaluateWithResult(AppMain.controller, lineResult);
                                if (lineErrorCode != 0) {
                                    AppMain.controller.showMessage(String.format(LanguageManager.getMainString("EvalFormulaErr"), LanguageManager.getMainString("FormulaLine")));
                                    return null;
                                }
                                lineKey = lineResult.session.text;
                            }

                            // evaluating fields
                            String[] newRow = new String[fields.size()];
                            SessionHolder r2 = new SessionHolder();
                            for (int i = 0; i < fields.size(); i++) {
                                int code = fields.get(i).currentValue.ref.evaluateWithResult(AppMain.controller, r2);
                                if (code != 0) {
                                    AppMain.controller.showMessage(String.format(LanguageManager.getMainString("EvalFormulaErr"), LanguageManager.getMainString("FormulaValue")));
                                    return null;
                                }
                                Value fieldValue = r2.session;
                                if (fieldValue.type == 1) {
                                    newRow[i] = fieldValue.text;
                                } else if (fieldValue.type == 2) {
                                    newRow[i] = String.valueOf(fieldValue.number);
                                }
                            }
                            // evaluating groups
                            String firstGroupVal = firstGroup != null && firstGroup.size() > 0 ? data.firstNonEmptyValue(firstGroup) : null;
                            String secondGroupVal = secondGroup != null && secondGroup.size() > 0 ? data.firstNonEmptyValue(secondGroup) : null;

                            // evaluating the value
                            String valueText = null;
                            if (value != null) {
                                int valueErrorCode = value.evaluateWithResult(AppMain.controller, valueResult);
                                if (valueErrorCode != 0) {
                                    AppMain.controller.showMessage(String.format(LanguageManager.getMainString("EvalFormulaErr"), LanguageManager.getMainString("FormulaValue")));
                                    return null;
                                }
                                valueText = valueResult.session.text;
                            }

                            // setting up the data structure
                            if (StringUtils.isEmpty(valueText)) {
                                if (currentGroup == null) {
                                    currentGroup = new ListDataGroup();
                                    data.groups.add(currentGroup);
                                }
                            } else {
                                if (currentGroup == null || !valueText.equals(currentGroup.getKey())) {
                                    currentGroup = new ListDataGroup(valueText);
                                    data.groups.add(currentGroup);
                                }
                            }

                            DataRow newListRow =  data.createItem(lineKey, newRow, firstGroupVal, secondGroupVal);
                            currentGroup.getItems().add(newListRow);
                        }
                        } finally {
                        // The restore runs on every exit from the scan, including early returns
                        // and exceptions.
                        recordSet.seekRecord(AppMain.controller, currentRecord);
                        recordSet.setRecordBuffer(AppMain.controller, currentData);
                        }
                    }
                }
            } catch (Exception ex) {
                ServiceRegistry.logger.logError(1, "ListData:::createListDataWithDataSource", ex);
                return null;
            }
        }
        return data;
    }

    // datasource created based on static items, all in a single group
    public static ListData createFromItems(List<ConfigItem> items) {
        ListData data = new ListData();
        ListDataGroup currentGroup = new ListDataGroup();
        data.groups.add(currentGroup);
        if (items != null && items.size() > 0){
            final ClientSession local = AppMain.controller;
            try {
                SessionHolder dummyHolder = new SessionHolder();
                SessionHolder holder = new SessionHolder();
                for (ConfigItem item : items) {
                    // The name formula gives the item's only display column and the value formula
                    // gives its key; the two results are kept in separate holders.
                    int codeName = item.nameFormula.ref.evaluateWithResult(local, dummyHolder);
                    if (codeName != 0) {
                        AppMain.controller.showMessage(String.format(LanguageManager.getMainString("EvalFormulaErr"), LanguageManager.getMainString("FormulaLine")));
                        return null;
                    }
                    int codeValue =  item.valueFormula.ref.evaluateWithResult(local, holder);
                    if (codeValue != 0) {
                        AppMain.controller.showMessage(String.format(LanguageManager.getMainString("EvalFormulaErr"), LanguageManager.getMainString("FormulaLine")));
                        return null;
                    }
                    DataRow newRow = data.createItem(holder.session.text, new String[] { dummyHolder.session.text }, null, null);
                    currentGroup.getItems().add(newRow);
                }
            } catch (Exception ex) {
                ServiceRegistry.logger.logError(1, "Error loading values :createListDataWithItems", ex);
            }
        }
        return data;
    }

    /**
     * Returns an empty ListData with no groups when the source or container is null, and null when
     * an exception is thrown.
     */
    public static ListData createFromWireDataSource(WireContainer wireContainer, final DataSource source, final String[] props) {
        ListData data = new ListData();
        if (source != null && wireContainer != null) {
            try {
                int c = source.getResultCount();
                ListDataGroup currentGroup = new ListDataGroup();
                for (int i = 0; i < c; i++) {
                     Map<String, String> info = source.getItemInfo(i);
                    String[] vals = new String[props.length];
                    for (int j = 0; j < props.length; j++) {
                        // Each property template is expanded against the item's info map, so
                        // column j of every row comes from props[j].
                        vals[j] = wireContainer.getRootView().getPropertyManager().expandTags(props[j], wireContainer, info);
                    }

                    // Keys are the result indexes as strings, "0", "1" and so on, in result order.
                    final DataRow newRow = new DataRow(String.valueOf(i), vals, null, null);
                    currentGroup.getItems().add(newRow);
                }
                // The group is added only once every result has been read, so a failure part way
                // never leaves a partly filled group in the list.
                data.groups.add(currentGroup);
            } catch (Exception ex) {
                ServiceRegistry.logger.logError(1, "ListData:::createListDataWithWireDataSource", ex);
                return null;
            }
        }
        return data;
    }

    /**
     * Looks for the first entry whose test formula gives a nonzero number and that also has a
     * default formula. It returns the text of that default formula, or null when there is no such
     * entry or an evaluation fails.
     */
    private String firstNonEmptyValue(final List<FormulaEntry> entries) {
        boolean testEmpty;
        Formula useFormula = null;
        SessionHolder r = new SessionHolder();

        for (FormulaEntry e : entries) {
            int eep = e.getFormulaRef().evaluateWithFlag(AppMain.controller, r, this.fromFormula);
            if (eep != 0) {
                AppMain.controller.showMessage(StringUtils.formatWithString(LanguageManager.getMainString("EvalFormulaErr"),
                        LanguageManager.getMainString("FormulaValue")));
                return null;
            }
            // Despite the name, testEmpty is true when the test result is nonzero. An entry with a
            // nonzero test but no default formula is passed over.
            testEmpty = r.session.number != 0;
            if (e.getDefaultFormulaRef() != null && testEmpty) {
                useFormula = e.getDefaultFormulaRef();
                break;
            }
        }

        if (useFormula != null) {
            // The same holder is reused, so after this call r holds the result of the default
            // formula and no longer the test result.
            int efp = useFormula.evaluateWithFlag(AppMain.controller, r, true);
            if (efp != 0) {
                AppMain.controller.showMessage(StringUtils.formatWithString(LanguageManager.getMainString("EvalFormulaErr"),
                        LanguageManager.getMainString("FormulaValue")));
                return null;
            }
            return r.session.text;
        }

        return null;

    }


    /**
     * False unless the list was built by createFromFormulas. firstNonEmptyValue uses it as the
     * evaluation flag.
     */
    private boolean fromFormula = false;

    protected DataRow createItem(final String key, final String[] values, final String firstGroup, final String secondGroup) {
        DataRow item = new DataRow(key, values, firstGroup, secondGroup);
        return item;
    }

    /**
     * Returns null for an index at or past the group count.
     */
    public ListDataGroup getGroup(int groupIndex) {
        if (groupIndex < groups.size()) {
            return groups.get(groupIndex);
        }

        return null;
    }

    /**
     * Reports 1 when there are no groups. getGroup(0) then gives null and getItemCount(0) gives 0.
     */
    public int getGroupCount() {
        return groups.size() > 0 ? groups.size() : 1;
    }

    // returns the item's index within its group
    public int indexOfKey(String key) {
        if (key == null) { return -1; }
        for (int i = 0; i < groups.size(); i++) {
            List<DataRow> items = groups.get(i).getItems();
            for (int j = 0; j < items.size(); j++) {
                if (key.equals(items.get(j).getKey())) {
                    return j;
                }
            }
        }
        return -1;
    }

    public DataRow getItem(int itemIndex, int groupIndex) {
        if (groupIndex < groups.size()) {
            ListDataGroup group = groups.get(groupIndex);
            if (itemIndex < group.getItems().size()) {
                return group.getItems().get(itemIndex);
            }
        }

        return null;
    }

    // maps the record set's field names to the values of an item in the first group
    public Map<String, String> getItemMap(final String path, int itemIndex) {
        // Only the first group is used. The result is null when there are no groups, the item
        // index is past its end or the path is empty.
        if (groups.size() == 0) {
            return null;
        }
        ListDataGroup group = groups.get(0);
        Map<String, String> item = null;
        if (itemIndex < group.getItems().size() && !StringUtils.isEmpty(path)) {
            StringBox outKey = new StringBox();
            StringBoxHolder outPath = new StringBoxHolder();
            RecordSet recordSet = RecordSet.resolvePath(AppMain.controller, path, outPath, outKey);
            FieldLayout fields = recordSet.structure;
            item = new HashMap<String, String>(fields.fields.size());
            DataRow row = group.getItems().get(itemIndex);
            // Field names are paired with the row's values by position, so this relies on the
            // row's columns being in the record set's field order, as loadFromDataSource builds
            // them.
            for (int f = 0; f < fields.fields.size(); f++) {
                item.put(fields.fields.get(f).text, row.getValue(f));
            }
        }
        return item;
    }

    /**
     * Returns 0 for an index at or past the group count.
     */
    public int getItemCount(int groupIndex) {
        if (groupIndex < groups.size()) {
            return groups.get(groupIndex).getItems().size();
        }
        return 0;
    }

    /**
     * The key is null for a group created without a value, and also for an index at or past the
     * group count.
     */
    public String getGroupKey(int groupIndex) {
        if (groupIndex < groups.size()) {
            return groups.get(groupIndex).getKey();
        }

        return null;
    }

}
