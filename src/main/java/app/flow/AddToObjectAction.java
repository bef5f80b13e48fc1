package app.flow;

import android.util.Log;

import app.core2.ActionType;
import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;
import formula.Formula;
import session.ClientSession;
import util.IntBox;
import util.IntCounter;
import util.RefHolder;
import util.Stopwatch;
import util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Encapsulates the Add to Object action.
 */
public class AddToObjectAction extends AppElement {

    /**
     * The field Name = Field value dictionary of the fields and values to add.
     */
    private LinkedHashMap<String, String> fieldValues;

    /**
     * The Type Name of the object to add the new items to.
     */
    private String rootObjectId;

    /**
     * The connector following this item.
     */
    private Pair2 nextConnector;

    /**
     * Initializes a new instance of the Add to Object action.
     *
     * @param id     The ID of the action.
     * @param detail The app definition row.
     */
    public AddToObjectAction(String id, String detail) {
        super(id, detail);
        fieldValues = new LinkedHashMap<String, String>();
    }

    /**
     * Parses the formula text stored for this field and evaluates it in the session. A non-zero
     * evaluation result shows a localized error and throws, so the caller stops before using the
     * value. If parsing leaves no formula, the holder is returned unevaluated.
     */
    private RefHolder evaluateField(UserAction definition, ClientSession session, String id)
            throws Exception {
        RefHolder result = new RefHolder();

        Formula.parse(definition, fieldValues.get(id), null, result);

        if (result.ref != null) {
            if (result.ref.evaluate(session) != 0) {

                String line = LanguageManager.getString(0, "FormulaLine");
                String error = LanguageManager.getString(0, "EvalFormulaErrSpec");
                line = StringUtils.formatPlaceholders(error,
                        new String[] {line});
                session.showError(line);
                // The user has already seen the error, so this exception carries no message and
                // only unwinds the caller.
                throw new Exception();
            }
        }

        return result;
    }

    /**
     * Builds the qualified name of a field below the root object.
     */
    private String qualifiedName(String root, String fieldId) {
        // For example, root "Patient" and field "FirstName" give "Patient.FirstName".
        StringBuffer sbuf = new StringBuffer(root);
        sbuf.append('.');
        sbuf.append(fieldId);
        return sbuf.toString();
    }

    /**
     * Run time support of the Add To Object action.
     *
     * @param session    Active client session.
     * @param definition Currently loaded app definition.
     * @return True if successful; otherwise false.
     */
    @Override
    public boolean execute(ClientSession session, UserAction definition) {
        // The same flag decides whether the finally block logs the elapsed time.
        boolean metricEnabled = this.shouldLogMetric(definition);
        Stopwatch stopwatch = new Stopwatch(metricEnabled);
        try {
            boolean success = true;
            Set<String> fieldCodes = fieldValues.keySet();

            // Only the first dotted segment names the item holding the result tree, so
            // "Patient.Visits" looks up "Patient". The full ID is still what getType and findField
            // receive.
            String[] parsedNode = StringUtils.split(rootObjectId, '.');
            // The lookup and cast sit outside the inner try. A failure here leaves execute without
            // the error dialog, after the finally block has logged the metric.
            ObjectReference objectAssignment = (ObjectReference) definition.items.findById(parsedNode[0]);
            RecordTree objectResult = objectAssignment.resultSet;
            int nodeType = objectResult.getType(rootObjectId);

            try {
                // object node: add a new record holding the evaluated fields
                if (nodeType == 3) {

                    // Insertion order is kept, so the record's fields follow the order they were
                    // declared in the definition.
                    Map<String, Object> map = new LinkedHashMap<String, Object>();

                    for (String fieldCode : fieldCodes) {
                        RefHolder holder = evaluateField(definition, session, fieldCode);
                        TypedValue2 fieldInfo = objectResult.findField(fieldCode, this.rootObjectId);

                        // These type codes match the ones getValidationMessages accepts: 1 string,
                        // 5 number, 6 date. A field of any other type is left out of the record.
                        switch (fieldInfo.type) {
                            // number field
                            case 5:
                                map.put(qualifiedName(rootObjectId, fieldCode), holder.ref.getNumber());
                                break;

                            // string field
                            case 1:
                                // reject values longer than the field length
                                if (fieldInfo.length < holder.ref.getString().length()) {
                                    // fieldInfo.length holds the field's maximum length, so a value
                                    // of exactly that length is accepted. Returning here happens
                                    // before appendRecord, so no partial record is written.
                                    String target = fieldInfo.text;
                                    session.showError(StringUtils.formatWithString(LanguageManager.getString(0, "DataTooLongForField"), target));
                                    return false;

                                } else {
                                    map.put(qualifiedName(rootObjectId, fieldCode), holder.ref.getString());
                                }
                                break;

                            // date field
                            case 6:
                                map.put(qualifiedName(rootObjectId, fieldCode), holder.ref.getDate());
                                break;

                            default:
                                break;
                        }
                    }

                    // Runs only after every field was evaluated and checked, so any failure leaves
                    // the tree unchanged.
                    objectResult.appendRecord(session, rootObjectId, map);

                } else {
                    // Here fields are written one at a time. A later failing formula or over-long
                    // string leaves the earlier fields already set.
                    for (String fieldCode : fieldCodes) {
                        RefHolder holder = evaluateField(definition, session, fieldCode);
                        TypedValue2 fieldInfo = objectResult.findField(fieldCode, rootObjectId);
                        // Only string fields have a length limit to check.
                        if (fieldInfo.type == 1 && fieldInfo.length < holder.ref.getString().length()) {
                            String line = fieldInfo.text;
                            session.showError(StringUtils.formatWithString(LanguageManager.getString(0, "DataTooLongForField"), line));
                            return false;
                        }
                        objectResult.setField(session, fieldCode, holder.ref, rootObjectId);
                    }
                }

            } catch (Exception e) {
                // show the error to the user

                if (e.getMessage() != null) {
                    session.showError(e.getMessage());
                }
                // On failure the next item is not set.
                return false;
            }

            // This is the empty string when no next connector was parsed.
            session.appState.status = this.getNextId();

            return success;

        } finally {
            // Runs on every exit, including the early returns for over-long data, so failed runs
            // are timed too.
            if (metricEnabled) {
                long elapsed = stopwatch.elapsedMillis();
                Log.d("AddToObject", "Exec time is " + elapsed);
                MetricsLoggerHelper.writeAppItemMetricsRecordToFile(ActionType.AddToObject,
                        UserAction.unquote(this.getDetail()), null, null, String.valueOf(elapsed), null);
            }
        }
    }

    /**
     * Gets the type of this action item.
     *
     * @return The item type
     */
    @Override
    public String getName() {
        return "AddToObject";
    }

    /**
     * Builds the parameter summary of this action item.
     *
     * @return The parameter summary string.
     */
    @Override
    protected String getParamSummary() {
        StringBuilder result = new StringBuilder();
        result.append("AddToObject");

        // No separators are added, so the text reads e.g. "AddToObjectRoot Object ID :Patient".
        result.append("" + "Root Object ID :");
        result.append(this.rootObjectId);

        for (String key : fieldValues.keySet()) {
            result.append("" + "Child Node - Field ID : ");
            result.append(key);
        }
        return result.toString();
    }

    /**
     * Parses the string parameters of this action item.
     *
     * @param session A client session.
     * @param params  The action item paramaters.
     * @return True if successful; otherwise false.
     */
    @Override
    public boolean parseParams(ClientSession session, ArrayList<String> params) {
        // These values persist across loop iterations and across f entries.
        String key = "";
        String value = "";
        String fieldName = "";
        String fieldValue = "";
        List<String> pair;

        for (int index = 0; index < params.size(); index++) {
            String pivot = params.get(index);
            int colonIndex = pivot.indexOf(':');

            // A parameter without a colon becomes a key with an empty value, and its key is not
            // lowercased. A parameter starting with a colon is skipped.
            if (colonIndex == -1) {
                key = pivot;
                value = "";
            } else if (colonIndex == 0) {
                continue;
            } else {
                key = pivot.substring(0, colonIndex).toLowerCase(Locale.US);
                value = pivot.substring(colonIndex + 1);
            }

            if (key.equals("tn")) {
                rootObjectId = value;
            } else if (key.equals("next")) {
                nextConnector = AppElement.parseConnector(value, "NextConnector");
            } else if (key.equals("met")) {
                this.metricEnabled = UserAction.parseYesNo(value, true);
            } else if (key.equals("f")) {

                // f:n=<name>~v=<value>;n=<name>~v=<value>...
                try {
                    // fieldName and fieldValue are not cleared between entries. An entry missing n
                    // or v reuses the previous entry's value for it. Any exception while splitting
                    // fails the whole parse.
                    List<String> fieldList = UserAction.splitQuoted(value, ';');
                    for (String item : fieldList) {
                        List<String> fields = UserAction.splitQuoted(item, '~');

                        if (fields.size() > 1) {
                            pair = UserAction.splitQuoted(fields.get(0), '=');
                            if (pair.get(0).equals("n")) {
                                fieldName = pair.get(1);
                            }

                            pair = UserAction.splitQuoted(fields.get(1), '=');
                            if (pair.get(0).equals("v")) {
                                fieldValue = pair.get(1);
                            }
                        }

                        //name and value found
                        if (!StringUtils.isEmpty(fieldName) && !StringUtils.isEmpty(fieldValue)) {
                            // A repeated name replaces the earlier formula but keeps that name's
                            // original position in the map.
                            this.fieldValues.put(fieldName, UserAction.unquote(fieldValue));
                        }
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Always succeeds; the checks are done in getValidationMessages.
     */
    @Override
    public boolean parseMoreParams(ClientSession session, ArrayList<String> params) {
        return true;
    }

    /**
     * This method builds the validation error messages of this item.
     *
     * @param definition Currently loaded app definition.
     * @param itemName   Name of the item being validated.
     * @param itemTitle  Human readable title of the item.
     * @return The validation error messages of this item.
     */
    @Override
    public String getValidationMessages(UserAction definition, String itemName,
                                        String itemTitle, int level) {
        StringBuilder result = new StringBuilder();

        IntCounter resultType = new IntCounter();
        IntBox startLine = new IntBox();
        IntBox startColumn = new IntBox();
        // Expected formula result type for the field: 1 string, 2 number, 3 date. It stays 0 until
        // a simple field is seen, and 0 skips the formula check.
        int outType = 0;

        if (StringUtils.isEmpty(rootObjectId)) {
            UserAction.appendValidationError(result, itemName, itemTitle,
                    this.getName(), this.getDetail(), LanguageManager.getMainString("ValidErr_TargetDataSetNotDefined"));

        } else {
            // rootObjectId could be a :
            // 1. Name of a data set
            // 2. Name with the field e.g. 'Patient.FirstName'
            String[] parsedNode = StringUtils.split(rootObjectId, '.');

            AppElement target = definition.items.findById(parsedNode[0]);
            if (target == null) {
                UserAction.appendValidationError(result, itemName, itemTitle,
                        this.getName(), this.getDetail(),
                        StringUtils.formatWithString(LanguageManager.getMainString("ValidErr_ItemDoesNotExist"), parsedNode[0]));

            } else if (target instanceof ObjectReference) {
                // An item that exists but is not an ObjectReference gets no field checks.
                RecordTree objectResult = ((ObjectReference) target).resultSet;
                String resutlTypeName = null;

                for (String key : fieldValues.keySet()) {
                    TypedValue2 fieldInfo = objectResult.findField(key, rootObjectId);
                    switch (fieldInfo.type) {
                        // string field
                        case 1:
                            resutlTypeName = LanguageManager.getMainString("TypeString");
                            outType = 1;
                            break;

                        // number field
                        case 5:
                            resutlTypeName = LanguageManager.getMainString("TypeNumber");
                            outType = 2;
                            break;

                        // date field
                        case 6:
                            resutlTypeName = LanguageManager.getMainString("TypeDate");
                            outType = 3;
                            break;

                        default:
                            outType = 0;
                            UserAction.appendValidationError(result, itemName, itemTitle,
                                    this.getName(), this.getDetail(),
                                    StringUtils.formatWithString("The {0} field is not a simple field.", key));
                            break;
                    }

                    if (outType != 0) {
                        String formula = fieldValues.get(key);

                        // A non-zero err is a parse error code. startLine and startColumn then
                        // locate it in the formula, and resultType holds the result type on
                        // success.
                        int err = Formula.parseWithCount(definition, fieldValues.get(key), null, resultType,
                                startLine, startColumn);

                        if (err != 0) {
                            UserAction.appendFormulaError(result, itemName, itemTitle, getName(), getDetail(),
                                    LanguageManager.getMainString("FormulaSource"), err, formula, startLine.count, startColumn.count);

                        } else if (resultType.counter != outType) {
                            String[] subst = {
                                    LanguageManager.getMainString("FormulaLine"),
                                    resutlTypeName};

                            UserAction.appendValidationError(result, itemName, itemTitle,
                                    this.getName(), this.getDetail(),
                                    StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), subst));
                        }
                    }
                }
            }
        }

        // The next-item reference is checked whatever the outcome for the root object.
        UserAction.validateItemRef(definition, result, itemName, itemTitle, this.getName(),
                this.getDetail(), this.getNextId(), LanguageManager.getMainString("NextItem_Next"), level);

        return result.toString();
    }

    /**
     * Gets the ID of the next action item.
     *
     * @return The Id of the next action item.
     */
    protected String getNextId() {
        return nextConnector == null ? "" : nextConnector.label;
    }
}
