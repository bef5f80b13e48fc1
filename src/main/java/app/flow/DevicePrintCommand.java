/*
 * Runs a device print as one step of a flow. parseParams and parseMoreParams collect the raw
 * formula texts and connector labels. getValidationMessages reports problems with them and
 * compiles them into the Formula fields, and execute relies on those compiled formulas. At run
 * time execute evaluates the format file name, the copy count and each name/value pair, calls the
 * session's printLabel, and sets the session status to the next, error or unsupported connector
 * label. When metrics are on, it records the run time and the binary size reported by the print.
 */
package app.flow;

import android.util.Log;

import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;

import util.IntBox;
import util.RefHolder;
import util.SessionHolder;
import util.Stopwatch;
import util.StringUtils;
import flow.UserAction;
import app.definition.Pair2;
import formula.Formula;
import app.language.LanguageManager;
import app.core2.ActionType;
import session.ClientSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

//
// Command class for performing a print on the device.
//
public final class DevicePrintCommand extends AppElement {
    /**
     * Compiled name and value formulas, rebuilt from paramValues by getValidationMessages; execute
     * reads only this map, so pairs parsed after the last validation are not printed until
     * validation runs again.
     */
    private Map<Formula, Formula> paramFormulas = new HashMap<>();
    /**
     * Raw formula texts keyed by the name formula text; a second pair with the same name text
     * replaces the first.
     */
    private Map<String, String> paramValues = new HashMap<>();

    /**
     * Connectors stay null until their parameter line is parsed; the getters below turn null into
     * an empty label.
     */
    private Pair2 nextConnector;
    private Pair2 errorConnector;
    private Pair2 unsupportedConnector;
    /**
     * Raw formula texts from the "pf" and "nc" lines, compiled into formatFormula and
     * copyCountFormula during validation.
     */
    private String formatFileName;
    private String copyCountExpr;

    /**
     * Left null when no "pf" line was given, in which case execute passes an empty format file
     * name to the print.
     */
    private Formula formatFormula;
    private Formula copyCountFormula;

    //
    // Constructor.
    //
    public DevicePrintCommand(String id, String detail) {
        super(id, detail);
    }

    //
    // This method is called to run the app item. It evaluates the print parameters, does the
    // print and sets the next item depending on the print result. Returns false if a formula
    // could not be evaluated.
    //
    @Override
    public boolean execute(ClientSession session, UserAction app)
    {
        // Read once so the finally block logs only when the stopwatch was started with metrics on.
        boolean gotMetrics = shouldLogMetric(app);

        Stopwatch stopwatch = new Stopwatch(gotMetrics);
        // Stays 0 when execution returns before printing, so a failed evaluation is logged with a
        // binary size of 0.
        long binarySize = 0;

        try {
            // A single holder receives every formula result, so each result must be read out
            // before the next evaluation overwrites it.
            SessionHolder sessHolder = new SessionHolder();

            //
            // Evaluate the formulas for the print parameters...
            //
            String formatFile = "";

            if (formatFormula != null) {
                if (formatFormula.evaluateWithResult(session, sessHolder) != 0) {
                    session.reportError(
                            StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"),
                                    LanguageManager.getString(0, "FormulaFormatFileName")));
                    return false;
                }

                formatFile = sessHolder.session.text;
            }

            // The copy count is evaluated whether or not a format formula exists; it is expected
            // to have been compiled by validation.
            if (copyCountFormula.evaluateWithResult(session, sessHolder) != 0) {
                session.reportError(
                        StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"),
                                LanguageManager.getString(0, "FormulaCopyCount")));
                return false;
            }

            // The number result is narrowed to an int with a plain cast and no range check.
            int copyCount = (int) sessHolder.session.number;
            Map<String, String> params = new HashMap<>();

            // Pairs are evaluated in HashMap order, not in the order they were parsed; if any name
            // or value fails, the command stops without printing.
            for (Map.Entry<Formula, Formula> pair : paramFormulas.entrySet()) {
                if (pair.getKey().evaluateWithResult(session, sessHolder) != 0) {
                    session.reportError(
                            StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"),
                                    LanguageManager.getString(0, "FormulaPrintParamValue")));
                    return false;
                }

                // The name is captured here because evaluating the value formula reuses the same
                // holder.
                String key = sessHolder.session.text;

                if (pair.getValue().evaluateWithResult(session, sessHolder) != 0) {
                    session.reportError(
                            StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"),
                                    LanguageManager.getString(0, "FormulaPrintParamValue")));
                    return false;
                }

                // If two name formulas yield the same text, the later pair in iteration order
                // replaces the earlier one.
                params.put(key, sessHolder.session.text);
            }

            //
            // Do the print...
            //
            IntBox binSizeBox = new IntBox();
            // printLabel also fills binSizeBox, whose count becomes the binary size in the metrics
            // record.
            int result = session.printLabel(params, formatFile, copyCount, binSizeBox);

            binarySize = binSizeBox.count;

            // 0 goes to the next item, 2 to the error item and any other result to the unsupported item.
            if (result == 0) {
                session.appState.status = getNextConnector();
            }
            else if (result == 2) {
                session.appState.status = getErrorConnector();
            }
            else {
                session.appState.status = getUnsupportedConnector();
            }

            // True means the item ran; a failed or unsupported print is reported only through the
            // connector chosen above.
            return true;
        }
        finally {
            // Runs for early false returns and thrown exceptions too, so every metered run writes
            // a record.
            if (gotMetrics) {
                long execTime = stopwatch.elapsedMillis();
                Log.d("DevicePrinting", "Exec time is " + execTime + " Binary size is " + binarySize);

                MetricsLoggerHelper.writeAppItemMetricsRecordToFile(ActionType.DevicePrinting, UserAction.unquote(getDetail()), String.valueOf(binarySize), null, String.valueOf(execTime), null);
            }
        }
    }

    //
    // These methods return information about the item: the name of the command and its
    // parameter summary, which is always blank for this item.
    //
    @Override
    public String getName() {
        return "DevicePrinting";
    }

    @Override
    public String getParamSummary() {
        return "";
    }

    //
    // Called when parsing the parameters to set up this command.
    //
    @Override
    public boolean parseParams(ClientSession session, ArrayList<String> params) {
        // Holds the name from the last "pn" line until a "pv" line pairs it with a value.
        String paramKey = null;

        for (int ii = 0; ii < params.size(); ++ii) {
            String paramLine = params.get(ii);
            int paramSep = paramLine.indexOf(':');

            // Skips lines with no colon (indexOf gives -1), a colon first (empty name) or a colon
            // last (empty value); for example "pf:" is skipped and "pf:x" is kept.
            if ((paramSep < 1) || (paramSep == paramLine.length() - 1))
                continue;

            // Only the name is lowercased, so "PF:x" matches like "pf:x", while the value keeps
            // its case.
            String paramName = paramLine.substring(0, paramSep).toLowerCase();
            String paramValue = paramLine.substring(paramSep + 1);

            if (paramName.equals("next")) {
                nextConnector = AppElement.parseConnector(paramValue, "NextConnector");
            }
            else if (paramName.equals("errnext")) {
                errorConnector = AppElement.parseConnector(paramValue, "OnErrorConnector");
            }
            else if (paramName.equals("unsup")) {
                unsupportedConnector = AppElement.parseConnector(paramValue, "UnsupportedConnector");
            }
            else if (paramName.equals("pf")) {
                formatFileName = UserAction.unquote(paramValue);
            }
            else if (paramName.equals("nc")) {
                copyCountExpr = UserAction.unquote(paramValue);
            }
            else if (paramName.equals("pn")) {
                paramKey = UserAction.unquote(paramValue);
            }
            else if (paramName.equals("pv")) {
                // A "pv" with no pending "pn" is dropped, and the reset stops a second "pv" from
                // reusing the same name.
                if (paramKey != null)
                    paramValues.put(paramKey, UserAction.unquote(paramValue));
                paramKey = null;
            }
            else if (paramName.equals("met")) {
                metricEnabled = UserAction.parseYesNo(paramValue, true);
            }
        }

        // Always succeeds; lines with unknown names are ignored.
        return true;
    }

    //
    // Parses a "pn:" / "pv:" parameter pair and adds it to the print parameters.
    //
    @Override
    public boolean parseMoreParams(ClientSession session, ArrayList<String> params) {
        // Accepts exactly one "pn" line followed by one "pv" line; any other count is rejected.
        if (params.size() != 2)
            return false;

        // Each line is split at its first colon only, so a formula may contain further colons.
        String[] paramFormatFileName = params.get(0).split(String.valueOf(':'), 2);
        String[] paramEntryFormula = params.get(1).split(String.valueOf(':'), 2);

        // Unlike parseParams, the names are compared case-sensitively, and "pn" must come before
        // "pv".
        if (!paramFormatFileName[0].equals("pn") || !paramEntryFormula[0].equals("pv"))
            return false;

        paramValues.put(UserAction.unquote(paramFormatFileName[1]), UserAction.unquote(paramEntryFormula[1]));

        return true;
    }

    //
    // Generates the list of validation errors for this command and parses its formulas.
    //
    @Override
    public String getValidationMessages(UserAction app, String fileName, String sectionName, int level) {
        // All problems are collected into this one string; an empty result means none were found.
        StringBuilder messageText = new StringBuilder();
        // One holder is reused for every parse, so each compiled formula is copied out right after
        // its own parse.
        RefHolder formulaRefHolder = new RefHolder();
        IntBox errorStart = new IntBox();
        IntBox errorLength = new IntBox();

        // Cleared first so that validating more than once does not keep pairs from an earlier run.
        paramFormulas.clear();

        //
        // Parse the format file formula. This is the file name that will be loaded to control the
        // printing. The formula must evaluate to a string.
        //
        if (StringUtils.isEmpty(formatFileName)) {
            UserAction.appendValidationError(
                    messageText,
                    fileName,
                    sectionName,
                    this.getName(),
                    getDetail(),
                    LanguageManager.getMainString("ValidErr_FormatFileNotDefined"));
        }
        else {
            int status = Formula.parseInternal(app, formatFileName, null, formulaRefHolder, errorStart, errorLength);

            if (status != 0) {
                UserAction.appendValidationError(
                        messageText,
                        fileName,
                        sectionName,
                        this.getName(),
                        getDetail(),
                        LanguageManager.getMainString("FormulaFormatFileName"));
            }
            else {
                // Type 1 is the string type, as the error message naming TypeString shows.
                if (formulaRefHolder.ref.getType() != 1) {
                    String[] replParams = {LanguageManager.getMainString("FormulaFormatFileName"),
                            LanguageManager.getMainString("TypeString")};

                    UserAction.appendValidationError(
                            messageText,
                            fileName,
                            sectionName,
                            this.getName(),
                            getDetail(),
                            StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), replParams));
                }
            }

            // Assigned even after a type mismatch is reported, so execute can still evaluate the
            // formula.
            formatFormula = formulaRefHolder.ref;
        }

        //
        // Check if the number of copies formula is defined. If we have a definition then we need
        // to parse the formula to ensure that it is valid.
        //
        if (StringUtils.isEmpty(copyCountExpr)) {
            UserAction.appendValidationError(
                    messageText,
                    fileName,
                    sectionName,
                    this.getName(),
                    getDetail(),
                    LanguageManager.getMainString("ValidErr_CopyCountNotDefined"));
        }
        else {
            int status = Formula.parseInternal(app, copyCountExpr, null, formulaRefHolder, errorStart, errorLength);

            if (status != 0) {
                UserAction.appendValidationError(
                        messageText,
                        fileName,
                        sectionName,
                        this.getName(),
                        getDetail(),
                        LanguageManager.getMainString("FormulaCopyCount"));
            }
            else {
                //
                // The resulting formula must be a number.
                //
                if (formulaRefHolder.ref.getType() != 2) {
                    String[] replParams = {LanguageManager.getMainString("FormulaCopyCount"),
                            LanguageManager.getMainString("TypeNumber")};

                    UserAction.appendValidationError(
                            messageText,
                            fileName,
                            sectionName,
                            this.getName(),
                            getDetail(),
                            StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), replParams));
                }
            }

            // The copy count formula is stored the same way, after its number check (type 2).
            copyCountFormula = formulaRefHolder.ref;
        }

        //
        // Parse the keys and the values of the parameters...
        //
        for (Map.Entry pair : paramValues.entrySet()) {
            int status = Formula.parseInternal(app, pair.getKey().toString(), null, formulaRefHolder, errorStart, errorLength);

            if (status != 0) {
                UserAction.appendValidationError(
                        messageText,
                        fileName,
                        sectionName,
                        this.getName(),
                        getDetail(),
                        LanguageManager.getMainString("FormulaPrintParamValue"));
            }
            else {
                //
                // The resulting formula must be a string.
                //
                if (formulaRefHolder.ref.getType() != 1) {
                    String[] replParams = {LanguageManager.getMainString("FormulaPrintParamValue"),
                            LanguageManager.getMainString("TypeString")};

                    UserAction.appendValidationError(
                            messageText,
                            fileName,
                            sectionName,
                            this.getName(),
                            getDetail(),
                            StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), replParams));
                }
            }

            // Saved before the value parse replaces the holder's reference.
            Formula nameFormula = formulaRefHolder.ref;

            status = Formula.parseInternal(app, pair.getValue().toString(), null, formulaRefHolder, errorStart, errorLength);

            if (status != 0) {
                UserAction.appendValidationError(
                        messageText,
                        fileName,
                        sectionName,
                        this.getName(),
                        getDetail(),
                        LanguageManager.getMainString("FormulaPrintParamValue"));
            }
            else {
                //
                // The resulting formula must be a string.
                //
                if (formulaRefHolder.ref.getType() != 1) {
                    String[] replParams = {LanguageManager.getMainString("FormulaPrintParamValue"),
                            LanguageManager.getMainString("TypeString")};

                    UserAction.appendValidationError(
                            messageText,
                            fileName,
                            sectionName,
                            this.getName(),
                            getDetail(),
                            StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), replParams));
                }
            }

            Formula valueFormula = formulaRefHolder.ref;

            // Keyed by the compiled Formula object, so each validated pair becomes its own entry.
            paramFormulas.put(nameFormula, valueFormula);
        }

        //
        // Validate the connector references to make sure they are valid
        //
        UserAction.validateItemRef(app, messageText, fileName, sectionName, getName(), getDetail(), getNextConnector(), LanguageManager.getMainString("NextItem_Next"), level);
        // The next and error references are always checked, but the unsupported reference only
        // when it was given.
        UserAction.validateItemRef(app, messageText, fileName, sectionName, getName(), getDetail(), getErrorConnector(), LanguageManager.getMainString("NextItem_Err"), level);

        if (!StringUtils.isEmpty(getUnsupportedConnector()))
            UserAction.validateItemRef(app, messageText, fileName, sectionName, getName(), getDetail(), getUnsupportedConnector(), LanguageManager.getMainString("NextItem_Unsupported"), level);

        return messageText.toString();
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    //
    // Getter for NextConnector
    //
    public String getNextConnector() {
        // Returns an empty label when no "next" line was parsed; the other two getters behave the
        // same way.
        return nextConnector == null ? "" : nextConnector.label;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    //
    // Getter for ErrorConnector
    //
    public String getErrorConnector() {
        return errorConnector == null ? "" : errorConnector.label;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    //
    // Getter for UnsupportedConnector
    //
    public String getUnsupportedConnector() {
        return unsupportedConnector == null ? "" : unsupportedConnector.label;
    }
}
