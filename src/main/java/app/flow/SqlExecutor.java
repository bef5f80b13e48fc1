/*
 * Runs one SQL statement as a flow step, either through the server or against the local database,
 * and then routes the flow by setting session.appState.status to the label of the next or error
 * connector. parseParams first fills the fields from "key:value" entries, and
 * getValidationMessages then compiles the tracking reference and the parameter expressions into
 * formula and paramFormulas. execute reads both of these, so it must run after validation. Each
 * run evaluates the parameter formulas in order, then the tracking formula, and may ask for an
 * electronic signature before it sends or runs the statement. It rebuilds trace as it goes, and
 * getParamSummary reports it afterwards.
 */
package app.flow;

import android.util.Log;

import app.comm.SyncServiceClient;
import app.core2.ActionType;
import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import app.license.ResultCode;
import app.license.StatusMessages;
import app.cache.SessionTracer.TraceCategory;
import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;
import formula.Formula;
import session.ClientSession;
import session.ErrorCode;
import util.IntBox;
import util.RefHolder;
import util.ServiceRegistry;
import util.SessionHolder;
import util.Stopwatch;
import util.StringBox;
import util.StringUtils;

import java.util.ArrayList;

/**
 * Flow element that runs one SQL statement and then sets session.appState.status to the next or
 * error connector's label. With an "st" parameter it runs locally through localDbManager; without one,
 * the server runs it through commClient.
 */
public final class SqlExecutor extends AppElement {
    /**
     * Set by "se"; when true, an error reply from the server is also shown to the user in a
     * message box.
     */
    private boolean showErrors;
    private String statement;
    /**
     * Set only by an "st" entry; it chooses the local path in execute over the server path.
     */
    private boolean hasStatement;
    /**
     * Set by "anon"; when true, execute never asks for an electronic signature.
     */
    private boolean anonymous;
    /**
     * Cleared at the start of each execute and returned by getParamSummary, so it only describes
     * the most recent run.
     */
    private StringBuilder trace;
    /**
     * Name of the session attribute that receives the affected-row count; empty or null means no
     * count is stored.
     */
    private String countVariable;
    /**
     * Built by getValidationMessages with one entry per paramExpressions entry, in the same order;
     * execute indexes the two lists together.
     */
    private ArrayList<RefHolder> paramFormulas;
    private String trackingReference;
    private Pair2 nextConnector;
    private Pair2 errorConnector;
    /**
     * Compiled form of trackingReference; its evaluated text is sent with every server request.
     */
    private RefHolder formula;
    private ArrayList<String> paramExpressions;

    public SqlExecutor(String id, String detail) {
        super(id, detail);
        this.anonymous = false;
        this.trace = new StringBuilder();
        this.formula = new RefHolder();
        this.statement = "";
        this.paramExpressions = new ArrayList<>();
    }

    /**
     * Overwrites target.text with the lines joined by "\r"; for example ["a","b"] gives "a\rb",
     * and a null or empty list gives "".
     */
    private void joinLines(ArrayList<String> lines, StringBox target) {
        target.text = "";
        if (lines != null) {
            for (int index = 0; index <= lines.size() - 1; ++index) {
                if (index > 0) {
                    target.text = target.text + "\r";
                }

                target.text = target.text + lines.get(index);
            }
        }

    }

    /**
     * Returns "" when no "next" connector was parsed, so the flow status then becomes empty.
     */
    private String nextTarget() {
        return this.nextConnector == null ? "" : this.nextConnector.label;
    }

    private String errorTarget() {
        return this.errorConnector == null ? "" : this.errorConnector.label;
    }

    /**
     * Returns false after showing an error that stops the flow; returns true after setting a
     * status, even when that status is the error connector.
     */
    @Override
    public boolean execute(ClientSession session, UserAction definition) {
        boolean logMetric = this.shouldLogMetric(definition);
        Stopwatch stopwatch = new Stopwatch(logMetric);
        String transactionGuid = null;

        try {
            // One slot per expression, filled in order; the same array goes to the server or the
            // local database.
            String[] paramValues = new String[this.paramExpressions.size()];
            SessionHolder result = new SessionHolder();
            this.trace.setLength(0);
            this.trace.append(String.format("OnError GOTO ID [%s];", this.errorTarget()));
            // When offline with no local statement, the server path cannot run, so the flow routes
            // to the error connector before any formula is evaluated.
            if (!session.commClient.isConnected() && !this.hasStatement) {
                session.appState.status = this.errorTarget();
                return true;
            }

            RefHolder paramFormula;
            for (int index = 0; index < this.paramExpressions.size(); ++index) {
                paramFormula = this.paramFormulas.get(index);
                // A nonzero result means evaluation failed; the message gives a 1-based position,
                // so a failure in the second parameter reports 2. result is reused, so each value
                // is copied out before the next evaluation.
                if (paramFormula.ref.evaluateWithResult(session, result) != 0) {
                    String[] args = new String[]{LanguageManager.getMainString("FormulaLine"), String.valueOf(index + 1)};
                    session.showError(StringUtils.formatPlaceholders(LanguageManager.getMainString("EvalFormulaErrSpec"), args));
                    return false;
                }

                this.trace.append(String.format("Replacement result formula[%s]; Replacement result value [%s];", this.paramExpressions.get(index), result.session.text));
                paramValues[index] = result.session.text;
            }

            String trackingValue;
            if (this.formula.ref.evaluateWithResult(session, result) == 0) {
                trackingValue = result.session.text;
            } else {
                String message = LanguageManager.getString(0, "EvalFormulaErr");
                String reference = LanguageManager.getString(0, "FormulaTrackingReference");
                session.showError(StringUtils.formatWithString(message, reference));
                return false;
            }

            // A signature is requested only for a secure current user on a non-anonymous step;
            // cancelling marks an authentication failure and takes the error route.
            if (!this.anonymous && session.isCurrentUserSecure() && !session.requestElectronicSignature()) {
                session.appState.setError(ErrorCode.AuthenticationFailed, LanguageManager.getMainString("AuthenticationCanceledError"));
                session.appState.status = this.errorTarget();
                return true;
            }

            // Without a local statement the server executes the SQL
            if (!this.hasStatement) {
                // The same GUID is stored in session.queryType, passed to the first request and to
                // every re-send, and reported in the metric record in the finally block.
                transactionGuid = ServiceRegistry.logger.newGuid("N");
                session.queryType = transactionGuid;
                StringBox reply = new StringBox();
                ArrayList<String> replyLines = new ArrayList<>();
                String qualifiedId = this.getQualifiedId(session, definition);
                ResultCode resultCode = session.commClient.requestDataUpdate(session.serviceName, session.userId, session.deviceId, session.tenantId, qualifiedId, transactionGuid, paramValues, reply, replyLines, trackingValue);
                if (resultCode != ResultCode.OK) {
                    session.logger.traceFormatted(TraceCategory.Comm, "SQL Execute(): SQL %s:%s message status: %s", session.appState.defaultText, this.getId(), StatusMessages.getStatusDetail(resultCode));
                }

                // Re-sends as long as the user asks to retry after a connection failure
                while (true) {
                    // Any code other than a connection failure or timeout leaves the loop, either
                    // through the error-reply branch or through the break after the count is
                    // stored.
                    if (resultCode != ResultCode.CannotConnect && resultCode != ResultCode.CommTimeOut) {
                        // The server's reply lines become the error message, with errorCode 1.
                        if (resultCode == ResultCode.ErrorReply) {
                            this.joinLines(replyLines, reply);
                            session.appState.errorCode = 1.0D;
                            session.appState.errorMessage = reply.text;
                            if (this.showErrors) {
                                String caption = StringUtils.formatWithString(LanguageManager.getMainString("Param+Error"), this.getName());
                                session.showMessage(session.appState.errorMessage, caption);
                            }

                            session.appState.status = this.errorTarget();
                            return true;
                        }

                        // On the server path the count arrives as text in reply.text; a reply that
                        // is not numeric stops the flow with an error.
                        if (!StringUtils.isEmpty(this.countVariable)) {
                            try {
                                double count = Double.parseDouble(reply.text);
                                session.appState.attributes.put(this.countVariable, new Double(count));
                            } catch (Exception e) {
                                session.showError(LanguageManager.getMainString("NoAffectedRecCount"));
                                return false;
                            }
                        }
                        break;
                    }

                    String retryText = LanguageManager.getMainString("CommFailed_Retry");
                    String retryMessage = StringUtils.formatWithString(retryText, this.getName());
                    // When the user declines a retry, the flow takes the error route with
                    // errorCode 2 and any reply lines as the message.
                    if (!session.confirmRetry(retryMessage)) {
                        session.appState.status = this.errorTarget();
                        session.appState.errorCode = 2.0D;
                        session.appState.errorMessage = "";
                        this.joinLines(replyLines, reply);
                        session.appState.errorMessage = reply.text;
                        return true;
                    }

                    SyncServiceClient commClient = session.commClient;
                    resultCode = commClient.requestDataUpdate(session.serviceName, session.userId, session.deviceId, session.tenantId, qualifiedId, transactionGuid, paramValues, reply, replyLines, trackingValue);
                    if (resultCode != ResultCode.OK) {
                        session.logger.traceFormatted(TraceCategory.Comm, "SQL Execute(): re-send SQL %s:%s message status: %s", session.appState.defaultText, this.getId(), StatusMessages.getStatusDetail(resultCode));
                    }
                }

                // Reached only through the break, so a successful reply clears any earlier error
                // state before moving to the next connector.
                session.appState.errorCode = 0.0D;
                session.appState.errorMessage = "";
                session.appState.status = this.nextTarget();
                return true;
            }

            // Statement and parameter tracing costs nothing unless the SQL trace category is
            // active; parameters are numbered from 1.
            if (session.logger.isCategoryActive(TraceCategory.SQL)) {
                session.logger.traceFormatted(TraceCategory.SQL, "Local SQL command: %s", this.statement);

                for (int index = 0; index < this.paramExpressions.size(); ++index) {
                    paramFormula = this.paramFormulas.get(index);
                    Object[] args = new Object[]{index + 1, paramFormula.ref.toString(), paramValues[index]};
                    session.logger.traceFormatted(TraceCategory.SQL, "Parameter %d:  formula: [%s]  result: [%s]", args);
                }
            }

            try {
                StringBox errorText = new StringBox();
                // executeSql runs between applicationLoader lock and unlock.
                ServiceRegistry.applicationLoader.show();
                int rowsAffected;
                try {
                    // The finally block hides the loader even if this call throws, so the
                    // exception handler below never leaves it showing.
                    rowsAffected = ServiceRegistry.localDbManager.fetchRemoteSize(session.serviceName, this.statement, paramValues, errorText);
                } finally {
                    ServiceRegistry.applicationLoader.hideProgress();
                }

                // Normalises driver text for display: "\r" is dropped and "\n" becomes " - ", so
                // "a\r\nb" becomes "a - b". The message is stored even when the row count shows
                // success.
                if (!StringUtils.isEmpty(errorText.text)) {
                    errorText.text = StringUtils.replaceAll2(errorText.text, "\r", "");
                    errorText.text = StringUtils.replaceAll2(errorText.text, "\n", " - ");
                    session.appState.errorMessage = errorText.text;
                }

                // A count of -1 is the failure signal; the flow takes the error route and keeps
                // errorMessage.
                if (rowsAffected == -1) {
                    session.logger.traceFormatted(TraceCategory.SQL, "SQL command error: %s", errorText.text);
                    session.appState.status = this.errorTarget();
                    return true;
                }

                session.logger.traceFormatted(TraceCategory.SQL, "Rows affected: %d", rowsAffected);
                if (!StringUtils.isEmpty(this.countVariable)) {
                    try {
                        // The local path stores the count as an Integer, while the server path
                        // stores a Double parsed from the reply.
                        session.appState.attributes.put(this.countVariable, new Integer(rowsAffected));
                    } catch (Exception e) {
                        session.showError(LanguageManager.getMainString("NoAffectedRecCount"));
                        return false;
                    }
                }

                session.appState.status = this.nextTarget();
            } catch (Exception e) {
                session.showError(LanguageManager.getMainString("LocalDB_ExecFailure"));
                return false;
            }

            session.appState.errorCode = 0.0D;
            session.appState.errorMessage = "";
            session.appState.status = this.nextTarget();
            return true;
        } finally {
            if (logMetric) {
                long elapsed = stopwatch.elapsedMillis();
                Log.d("SQL", "Exec time is " + elapsed + ". transactionGUID is " + transactionGuid);
                MetricsLoggerHelper.writeAppItemMetricsRecordToFile(ActionType.SQL, UserAction.unquote(this.getDetail()), null, null, String.valueOf(elapsed), transactionGuid);
            }

        }
    }

    @Override
    public String getName() {
        return "SQL";
    }

    /**
     * Gives the error target and each parameter's formula and value from the last execute.
     */
    @Override
    public String getParamSummary() {
        return this.trace.toString();
    }

    /**
     * Entries are "key:value" with a case-insensitive key. Entries without ':', or where ':' is
     * the first or last character, are skipped. Unknown keys are ignored, and the method always
     * returns true.
     */
    @Override
    public boolean parseParams(ClientSession session, ArrayList<String> params) {
        for (int index = 0; index < params.size(); ++index) {
            String param = params.get(index);
            // key and value are separated by ':' (58)
            int separator = param.indexOf(58);
            if (separator >= 1 && separator != param.length() - 1) {
                String key = param.substring(0, separator).toLowerCase();
                String value = param.substring(separator + 1);
                int partIndex;
                if (key.equals("prm")) {
                    ArrayList<String> parts = new ArrayList<>();

                    try {
                        // Splits on ';' through UserAction.splitQuoted; a split failure yields no
                        // parameters, and repeated "prm" entries append to the list.
                        parts = UserAction.splitQuoted(value, ';');
                    } catch (Exception e) {
                        parts = new ArrayList<>();
                    }

                    for (partIndex = 0; partIndex < parts.size(); ++partIndex) {
                        String part = parts.get(partIndex);
                        this.paramExpressions.add(UserAction.unquote(part));
                    }
                } else if (key.equals("se")) {
                    this.showErrors = UserAction.parseYesNo(value, false);
                } else if (key.equals("next")) {
                    this.nextConnector = AppElement.parseConnector(value, "NextConnector");
                } else if (key.equals("errnext")) {
                    this.errorConnector = AppElement.parseConnector(value, "OnErrorConnector");
                } else if (key.equals("cv")) {
                    this.countVariable = value;
                } else if (key.equals("st")) {
                    this.statement = UserAction.unquote(value);
                    this.hasStatement = true;
                } else if (key.equals("anon")) {
                    this.anonymous = UserAction.parseYesNo(value, false);
                } else if (key.equals("tref")) {
                    this.trackingReference = UserAction.unquote(value);
                } else if (key.equals("met")) {
                    // Unlike "se" and "anon", which default to false, "met" defaults to true when
                    // its value cannot be parsed as yes or no.
                    this.metricEnabled = UserAction.parseYesNo(value, true);
                }
            }
        }

        return true;
    }

    @Override
    public boolean parseMoreParams(ClientSession session, ArrayList<String> params) {
        return true;
    }

    @Override
    public String getValidationMessages(UserAction definition, String section, String location, int level) {
        StringBuilder builder = new StringBuilder();
        IntBox errorStart = new IntBox();
        IntBox errorLength = new IntBox();
        // A result of 1 takes the definition's valueHolder.ref as the tracking formula, and 0
        // keeps the parsed formula. Any other value is added to the report as a formula error.
        int parseResult = Formula.parseInternal(definition, this.trackingReference, null, this.formula, errorStart, errorLength);
        if (parseResult == 1) {
            this.formula.ref = definition.valueHolder.ref;
        } else if (parseResult != 0) {
            UserAction.appendFormulaError(builder, section, location, this.getName(), this.getDetail(), LanguageManager.getMainString("FormulaTrackingReference"), parseResult, this.trackingReference, errorStart.count, errorLength.count);
        }

        // Rebuilt on every validation, and a holder is added even when its parse fails, so the
        // positions always match paramExpressions.
        this.paramFormulas = new ArrayList<>(this.paramExpressions.size());

        for (int index = 0; index < this.paramExpressions.size(); ++index) {
            RefHolder paramFormula = new RefHolder();
            parseResult = Formula.parseInternal(definition, this.paramExpressions.get(index), null, paramFormula, errorStart, errorLength);
            if (parseResult != 0) {
                UserAction.appendFormulaError(builder, section, location, this.getName(), this.getDetail(), LanguageManager.getMainString("FormulaSubstitution"), parseResult, this.paramExpressions.get(index), errorStart.count, errorLength.count);
            } else if (paramFormula.ref.getType() != 1) {
                String substitution = LanguageManager.getMainString("FormulaSubstitution");
                String position = String.valueOf(index + 1);
                String[] args = new String[]{substitution, position, LanguageManager.getMainString("TypeString")};
                String message = StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_SpecFormulaResWrongType"), args);
                UserAction.appendValidationError(builder, section, location, this.getName(), this.getDetail(), message);
            }

            this.paramFormulas.add(paramFormula);
        }

        // The count variable must name an existing VariableItem whose dataType is 2. A missing
        // item, a wrong dataType or another kind of item each adds a different message.
        if (!StringUtils.isEmpty(this.countVariable)) {
            AppElement countItem = definition.items.findById(this.countVariable);
            if (countItem == null) {
                UserAction.appendValidationError(builder, section, location, this.getName(), this.getDetail(), LanguageManager.getMainString("ValidErr_CountVarNotExist"));
            } else if (countItem instanceof VariableItem) {
                VariableItem variable = (VariableItem) countItem;
                if (variable.dataType != 2) {
                    UserAction.appendValidationError(builder, section, location, this.getName(), this.getDetail(), LanguageManager.getMainString("ValidErr_CountVarNotNumber"));
                }
            } else {
                UserAction.appendValidationError(builder, section, location, this.getName(), this.getDetail(), StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_CountVarWrongItem"), new String[]{"Variable", "Parameter"}));
            }
        }

        // Both connector labels are checked against the definition's items; an empty label from a
        // missing connector is passed through unchanged.
        String target = this.nextTarget();
        UserAction.validateItemRef(definition, builder, section, location, this.getName(), this.getDetail(), target, LanguageManager.getMainString("NextItem_Next"), level);
        target = this.errorTarget();
        UserAction.validateItemRef(definition, builder, section, location, this.getName(), this.getDetail(), target, LanguageManager.getMainString("NextItem_Err"), level);
        // Returns all collected messages joined together, or "" when nothing failed.
        return builder.toString();
    }
}
