/*
 * Sends signature data to the server as one flow step. parseParams records the source name, four
 * formula texts, the connectors and the anonymous and metric flags. getValidationMessages checks
 * the source and, for the "*" source, parses the formula texts into the four holders that execute
 * later evaluates. execute builds a CachedValue from formulas, the session cache or a form
 * control, then checks communication and authentication. It sends through the comm client and
 * retries connection failures while the user agrees. Finally it sets the session status to the
 * next or error connector label and records timing metrics.
 */
package app.flow;

import android.util.Log;

import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;

import java.util.ArrayList;

import app.cache.SessionTracer;
import app.controls.SignatureEntry;
import app.core2.ActionType;
import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import app.license.ResultCode;
import app.license.StatusMessages;
import formula.Formula;
import session.CachedValue;
import session.ClientSession;
import session.ErrorCode;
import util.IntBox;
import util.RefHolder;
import util.ServiceRegistry;
import util.SessionHolder;
import util.Stopwatch;
import util.StringUtils;

public final class SendSignatureItem extends AppElement {
    /**
     * When true, execute never asks a secure user for an electronic signature before sending.
     */
    private boolean anonymous = false;
    /**
     * "*" means the data comes from the four formulas; any other name is looked up first as an
     * application item and then as a control on a form.
     */
    private String sourceName = "*";
    /**
     * For the "*" source these holders are filled by getValidationMessages, and execute evaluates
     * whatever they hold.
     */
    private RefHolder fileFormula = new RefHolder();
    private RefHolder signatureFormula = new RefHolder();
    private RefHolder data1Formula = new RefHolder();
    private RefHolder data2Formula = new RefHolder();
    /**
     * Raw formula texts from parseParams; an empty text is parsed as an empty-string literal
     * during validation.
     */
    private String fileName = "";
    private String data1Name = "";
    private String data2Name = "";
    private String signatureName = "";
    private Pair2 nextConnector;
    private Pair2 errorConnector;

    public SendSignatureItem(String id, String detail) {
        super(id, detail);
    }

    /**
     * Adds the lengths of the non-null strings, e.g. ("abc", null, "de") gives 5. This character
     * count is what the metrics report as the binary size.
     */
    private int sumLength(String s1, String s2, String s3) {
        int len = 0;
        if (s1 != null) len += s1.length();
        if (s2 != null) len += s2.length();
        if (s3 != null) len += s3.length();
        return len;
    }

    @Override
    public boolean execute(ClientSession sess, UserAction appDef) {
        // The same flag enables the stopwatch and decides whether the outer finally writes a
        // metrics record.
        boolean measure = shouldLogMetric(appDef);
        Stopwatch sw = new Stopwatch(measure);
        // Stays 0 when execute returns before a source has been resolved, so failed runs log a
        // size of 0.
        long binarySize = 0L;
        try {
            ArrayList<String> outId = new ArrayList<>();
            CachedValue cachedValue;
            if (sourceName.equals("*")) {
                SessionHolder holder = new SessionHolder();
                // Each evaluation leaves its result in holder.session. The text is read and the
                // holder cleared before the next formula, so each value comes from its own
                // evaluation.
                if (fileFormula.ref.evaluateWithResult(sess, holder) != 0) {
                    sess.showError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaPathName")));
                    return false;
                }
                String fileNameVal = holder.session.text;
                holder.session = null;
                if (signatureFormula.ref.evaluateWithResult(sess, holder) != 0) {
                    sess.showError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaPathName")));
                    return false;
                }
                String signatureVal = holder.session.text;
                holder.session = null;
                if (data1Formula.ref.evaluateWithResult(sess, holder) != 0) {
                    sess.showError(StringUtils.formatWithString(LanguageManager.getMainString("EvalFormulaErr"), LanguageManager.getString(0, "FormulaPathName")));
                    return false;
                }
                String data1Val = holder.session.text;
                holder.session = null;
                if (data2Formula.ref.evaluateWithResult(sess, holder) != 0) {
                    sess.showError(StringUtils.formatWithString(LanguageManager.getMainString("EvalFormulaErr"), LanguageManager.getString(0, "FormulaPathName")));
                    return false;
                }
                String data2Val = holder.session.text;
                binarySize = sumLength(signatureVal, data1Val, data2Val);
                // A missing file name or signature gives no value here. The empty-source error is
                // only raised after the communication and authentication checks below.
                if (signatureVal.equals("") || fileNameVal.equals("")) {
                    cachedValue = null;
                } else {
                    cachedValue = new CachedValue("", fileNameVal, signatureVal, data1Val, data2Val);
                }
            } else {
                // A name that matches an application item is read from the session cache under
                // that name. Nothing cached yet is an error.
                if (appDef.items.findById(sourceName) != null) {
                    if (sess.appState.cache.containsKey(sourceName)) {
                        cachedValue = sess.appState.cache.get(sourceName);
                        binarySize = sumLength(cachedValue.signature, cachedValue.data1, cachedValue.data2);
                    } else {
                        sess.showError(LanguageManager.getString(0, "SigSourceEmpty"));
                        return false;
                    }
                } else {
                    // Otherwise the name must be a control on the form current at execution time;
                    // the cast relies on validation having checked it is a SignatureEntry.
                    FormScreen curForm = appDef.currentForm;
                    if (curForm == null) {
                        sess.showError(LanguageManager.getString(0, "SigSourceEmpty"));
                        return false;
                    }

                    BaseControl ctrl = curForm.getControl(sourceName);
                    if (ctrl == null) {
                        sess.showError(LanguageManager.getString(0, "SigSourceEmpty"));
                        return false;
                    }

                    // A control that cannot build a signature returns null, which is reported as
                    // an empty source.
                    cachedValue = ((SignatureEntry) ctrl).buildSignature(sess);
                    if (cachedValue == null) {
                        sess.showError(LanguageManager.getString(0, "SigSourceEmpty"));
                        return false;
                    }
                    binarySize = sumLength(cachedValue.signature, cachedValue.data1, cachedValue.data2);
                }
            }
            // These checks come before the empty-source check. Disabled communication or failed
            // authentication takes the error connector even when there is nothing to send.
            if (!sess.deviceHandler.isEnabled()) {
                sess.appState.status = getErrorName();
                sess.appState.errorCode = 2.0;
                sess.appState.errorMessage = LanguageManager.getMainString("CommNotEnabled");
                return true;
            }
            // Authentication is asked for only when the item is not anonymous and the current user
            // is secure. A refusal sets AuthenticationFailed and goes to the error connector;
            // returning true lets the flow continue there.
            if (!anonymous && sess.isCurrentUserSecure() && !sess.requestElectronicSignature()) {
                sess.appState.setError(ErrorCode.AuthenticationFailed, LanguageManager.getMainString("AuthenticationCanceledError"));
                sess.appState.status = getErrorName();
                return true;
            }
            // Covers a null value and an empty signature from any of the three sources.
            if (cachedValue == null || StringUtils.isEmpty(cachedValue.signature)) {
                sess.showError(LanguageManager.getString(0, "SigSourceEmpty"));
                return false;
            }
            try {
                // The progress indicator is shown before the first send and hidden by the inner
                // finally on every exit, whether by return or by exception.
                ServiceRegistry.applicationLoader.show();
                ResultCode result = sess.commClient.captureSignature(cachedValue.fileName, cachedValue.data1, cachedValue.data2, cachedValue.signature, outId);
                // Non-OK results are only traced here; the loop below decides where the flow goes.
                if (result != ResultCode.OK) {
                    sess.logger.traceFormatted(SessionTracer.TraceCategory.Comm, "Send Signature Execute(): SendSignature %s:%s message status: %s",
                            sess.appState.defaultText, getId(), StatusMessages.getStatusDetail(result));
                }

                // Only CannotConnect and CommTimeOut lead to a retry prompt. Every other result,
                // OK or not, goes to the next connector. For example, CommTimeOut, then a
                // confirmed retry, then OK ends at the next connector.
                do {
                    if (result != ResultCode.CannotConnect && result != ResultCode.CommTimeOut) {
                        sess.appState.status = getNextName();
                        return true;
                    }

                    // Declining the retry goes to the error connector with error code 2.0 and an
                    // empty message. The loop ends only through one of these returns or an
                    // exception.
                    if (!sess.confirmRetry(StringUtils.formatWithString(LanguageManager.getString(0, "CommFailed_Retry"), getName()))) {
                        sess.appState.status = getErrorName();
                        sess.appState.errorCode = 2.0;
                        sess.appState.errorMessage = "";
                        return true;
                    }

                    result = sess.commClient.captureSignature(cachedValue.fileName, cachedValue.data1, cachedValue.data2, cachedValue.signature, outId);
                    if (result != ResultCode.OK) {
                        sess.logger.traceFormatted(SessionTracer.TraceCategory.Comm, "Send Signature Execute(): SendSignature %s:%s message status: %s",
                                sess.appState.defaultText, getId(), StatusMessages.getStatusDetail(result));
                    }
                }
                while (true);
            } finally {
                ServiceRegistry.applicationLoader.hideProgress();
            }
        } finally {
            // Every exit, including exceptions, records the execution metrics
            if (measure) {
                // Elapsed milliseconds and the character count are logged and written to the
                // metrics file as strings under the SendSignature action type.
                long elapsed = sw.elapsedMillis();
                Log.d("SendSignature", "Exec time is " + elapsed + " Binary size is " + binarySize);
                MetricsLoggerHelper.writeAppItemMetricsRecordToFile(ActionType.SendSignature, "SendSignature", String.valueOf(binarySize), null, String.valueOf(elapsed), null);
            }
        }
    }

    @Override
    public String getName() {
        return "SendSignature";
    }

    @Override
    public String getParamSummary() {
        return "";
    }

    /**
     * Both connector labels are empty when the matching argument was never parsed; that empty
     * label is then set as the session status.
     */
    private String getNextName() {
        return nextConnector == null ? "" : nextConnector.label;
    }

    private String getErrorName() {
        return errorConnector == null ? "" : errorConnector.label;
    }

    @Override
    public boolean parseParams(ClientSession sess, ArrayList<String> args) {
        try {
            for (String arg : args) {
                String value;
                String nameTok;
                int p = arg.indexOf(':');
                // Same rule as the other items: both the name before ':' and the value after it
                // must be non-empty, or the argument is skipped.
                if (p >= 1 && p != arg.length() - 1) {
                    nameTok = arg.substring(0, p).toLowerCase();
                    value = arg.substring(p + 1);
                    if (nameTok.equals("src")) {
                        sourceName = value;
                    } else if (nameTok.equals("fn")) {
                        // The four formula texts are unquoted here but parsed only later, in
                        // getValidationMessages.
                        fileName = UserAction.unquote(value);
                    } else if (nameTok.equals("sig")) {
                        signatureName = UserAction.unquote(value);
                    } else if (nameTok.equals("d1")) {
                        data1Name = UserAction.unquote(value);
                    } else if (nameTok.equals("d2")) {
                        data2Name = UserAction.unquote(value);
                    } else if (nameTok.equals("next")) {
                        nextConnector = AppElement.parseConnector(value, "NextConnector");
                    } else if (nameTok.equals("errnext")) {
                        errorConnector = AppElement.parseConnector(value, "OnErrorConnector");
                    } else if (nameTok.equals("anon")) {
                        // The anon value is read with false passed as the default argument.
                        anonymous = UserAction.parseYesNo(value, false);
                    }

                    // Checked outside the else-if chain; "met" is read with true passed as the
                    // default argument.
                    if (nameTok.equals("met")) {
                        metricEnabled = UserAction.parseYesNo(value, true);
                    }
                }
            }

            return true;
        } catch (Exception ex) {
            // A parse exception reports its message and then a loading error with this item's name
            // and id, and parameter loading fails.
            sess.showError(ex.getMessage());
            String[] subst = new String[]{this.getName(), this.getId()};
            sess.showError(StringUtils.formatPlaceholders(LanguageManager.getString(0, "LoadingItem2Param"), subst));
            return false;
        }
    }

    /**
     * No further parameters are expected, so any extra arguments are accepted and ignored.
     */
    @Override
    public boolean parseMoreParams(ClientSession sess, ArrayList<String> args) {
        return true;
    }

    /**
     * An empty source is reported as having no target. A named application item must be a
     * SignatureCapture2. Any other name must be a SignatureEntry control on the first form
     * among the items. "*" parses the four formulas instead.
     */
    @Override
    public String getValidationMessages(UserAction appDef, String winName, String parentName, int level) {
        // All problems accumulate in one builder, so a single call can report several source and
        // connector errors together.
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isEmpty(sourceName)) {
            UserAction.appendValidationError(sb, winName, parentName, getName(), getDetail(), LanguageManager.getMainString("ValidErr_NoTarget"));
        } else {
            BaseControl ctrl;
            AppElement elem;
            if (!sourceName.equals("*")) {
                elem = appDef.items.findById(sourceName);
                if (elem != null) {
                    // A matching item of any other type is reported as not being one of the two
                    // allowed kinds, FCSignatureEntry or SignatureCapture.
                    if (!(elem instanceof SignatureCapture2)) {
                        String[] subst = new String[]{sourceName, "FCSignatureEntry", "SignatureCapture"};
                        UserAction.appendValidationError(sb, winName, parentName, this.getName(), this.getDetail(), StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_ItemNotTwoItems"), subst));
                    }
                } else {
                    // Fall back to the first form among the application items
                    elem = null;
                    // Items are scanned in order and only the first FormScreen is searched for the
                    // control.
                    for (int i = 0; i < appDef.items.size(); ++i) {
                        AppElement item = appDef.items.elementAt(i);
                        if (item instanceof FormScreen) {
                            elem = item;
                            break;
                        }
                    }
                    if (elem == null) {
                        UserAction.appendValidationError(sb, winName, parentName, getName(), getDetail(), LanguageManager.getMainString("ValidErr_NoTarget"));
                    } else {
                        ctrl = ((FormScreen) elem).getControl(sourceName);
                        if (ctrl == null) {
                            UserAction.appendValidationError(sb, winName, parentName, getName(), getDetail(), LanguageManager.getMainString("ValidErr_NoTarget"));
                        } else {
                            if (!(ctrl instanceof SignatureEntry)) {
                                String[] subst = new String[]{sourceName, "FCSignatureEntry", "SignatureCapture"};
                                UserAction.appendValidationError(sb, winName, parentName, this.getName(), this.getDetail(), StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_ItemNotTwoItems"), subst));
                            }

                        }
                    }
                }
            } else {
                // col and len receive the error position and length from each parse, and are used
                // only when reporting that parse's error.
                IntBox col = new IntBox();
                IntBox len = new IntBox();
                int fx;
                // An empty file name is parsed as the literal "" so that execute has a formula to
                // evaluate; errors from that parse are not reported.
                if (StringUtils.isEmpty(fileName)) {
                    Formula.parseInternal(appDef, "\"\"", (String) null, fileFormula, col, len);
                } else {
                    fx = Formula.parseInternal(appDef, fileName, (String) null, fileFormula, col, len);
                    // A non-zero parse result is reported with the formula label, the text and the
                    // error position taken from col and len.
                    if (fx != 0) {
                        UserAction.appendFormulaError(sb, winName, parentName, getName(), getDetail(), LanguageManager.getMainString("FormulaFileName"), fx, fileName, col.count, len.count);
                    } else if (fileFormula.ref.getType() != 1) {
                        String[] subst = new String[]{LanguageManager.getMainString("FormulaFileName"), LanguageManager.getMainString("TypeString")};
                        UserAction.appendValidationError(sb, winName, parentName, getName(), getDetail(), StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), subst));
                    }
                }

                // Reset so that positions left over from the previous parse cannot appear in the
                // next formula's error report.
                len.count = 0;
                col.count = 0;
                if (StringUtils.isEmpty(signatureName)) {
                    Formula.parseInternal(appDef, "\"\"", (String) null, signatureFormula, col, len);
                } else {
                    fx = Formula.parseInternal(appDef, signatureName, (String) null, signatureFormula, col, len);
                    if (fx != 0) {
                        UserAction.appendFormulaError(sb, winName, parentName, getName(), getDetail(), LanguageManager.getMainString("FormulaSigData"), fx, signatureName, col.count, len.count);
                    } else if (signatureFormula.ref.getType() != 1) {
                        String[] subst = new String[]{LanguageManager.getMainString("FormulaSigData"), LanguageManager.getMainString("TypeString")};
                        UserAction.appendValidationError(sb, winName, parentName, getName(), getDetail(), StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), subst));
                    }
                }

                len.count = 0;
                col.count = 0;
                if (StringUtils.isEmpty(data1Name)) {
                    Formula.parseInternal(appDef, "\"\"", (String) null, data1Formula, col, len);
                } else {
                    fx = Formula.parseInternal(appDef, data1Name, (String) null, data1Formula, col, len);
                    if (fx != 0) {
                        UserAction.appendFormulaError(sb, winName, parentName, getName(), getDetail(), LanguageManager.getMainString("FormulaData1"), fx, data1Name, col.count, len.count);
                    } else if (data1Formula.ref.getType() != 1) {
                        String[] subst = new String[]{LanguageManager.getMainString("FormulaData1"), LanguageManager.getMainString("TypeString")};
                        UserAction.appendValidationError(sb, winName, parentName, getName(), getDetail(), StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), subst));
                    }
                }

                len.count = 0;
                col.count = 0;
                if (StringUtils.isEmpty(data2Name)) {
                    Formula.parseInternal(appDef, "\"\"", (String) null, data2Formula, col, len);
                } else {
                    fx = Formula.parseInternal(appDef, data2Name, (String) null, data2Formula, col, len);
                    if (fx != 0) {
                        UserAction.appendFormulaError(sb, winName, parentName, getName(), getDetail(), LanguageManager.getMainString("FormulaData2"), fx, data2Name, col.count, len.count);
                    } else if (data2Formula.ref.getType() != 1) {
                        String[] subst = new String[]{LanguageManager.getMainString("FormulaData2"), LanguageManager.getMainString("TypeString")};
                        UserAction.appendValidationError(sb, winName, parentName, getName(), getDetail(), StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), subst));
                    }
                }
            }
        }

        // Both connector labels are validated whatever the source checks found; an empty label is
        // passed on as it is.
        UserAction.validateItemRef(appDef, sb, winName, parentName, this.getName(), this.getDetail(), this.getNextName(), LanguageManager.getMainString("NextItem_Next"), level);
        UserAction.validateItemRef(appDef, sb, winName, parentName, this.getName(), this.getDetail(), this.getErrorName(), LanguageManager.getMainString("NextItem_Err"), level);
        return sb.toString();

    }
}
