/*
 * Runs a download step: it evaluates the source and destination path formulas, places the
 * destination under the device's local file path, asks the session's comm client to fetch the
 * file, and routes the flow by setting appState.status to the next or error connector label.
 * parseParams fills the raw path strings and connectors from "key:value" entries.
 * getValidationMessages parses those strings into sourceFormula and destFormula, which execute
 * then evaluates, so validation runs before execution. A timing and size metric record is written
 * from a finally block when metrics apply to this element.
 */
package app.flow;

import android.util.Log;

import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;

import app.cache.SessionTracer;
import app.cache.StorageLocation;
import app.core2.ActionType;
import flow.UserAction;
import app.definition.Pair2;
import app.drawing.FileStore;
import app.language.LanguageManager;
import app.license.ResultCode;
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
 * Implementation of the Download action.
 *
 * @see AppElement
 */
public final class GetFileElement extends AppElement {
    /**
     * Target followed after a successful download; null until a "next" entry is parsed, in which
     * case getNextLabel yields "".
     */
    private Pair2 nextConnector;
    /**
     * Target followed on any failure that sets an error code; set from an "errnext" entry.
     */
    private Pair2 errorConnector;
    public String sourcePath = "";
    public String destPath = "";
    /**
     * When true, execute skips the secure-user and electronic-signature check.
     */
    private boolean anonymous = false;
    private StringBox label = new StringBox();
    /**
     * Filled by getValidationMessages from sourcePath; execute evaluates it.
     */
    private RefHolder sourceFormula = new RefHolder();
    private RefHolder destFormula = new RefHolder();

    public GetFileElement(String id, String detail) { super(id, detail); }

    private String getNextLabel() {
        if (nextConnector == null) { return ""; }
        else { return nextConnector.label; }
    }

    private String getErrorLabel() {
        if (errorConnector == null) { return ""; }
        else { return errorConnector.label; }
    }

    @Override
    public boolean execute(ClientSession session, UserAction sourceApp) {
        // Stays true on the disconnected and server-failure paths, because those report through
        // appState instead; only formula or file-path failures return false.
        boolean result = true;
        long binaryObjectSize = 0L;

        boolean shouldLogElementMetricInApp = shouldLogMetric(sourceApp);
        // Timing is only read in the finally block, and only when the metric is on.
        Stopwatch stopWatch = new Stopwatch(shouldLogElementMetricInApp);

        try {
            // Let's evaluate our step parameters and set our UI
            SessionHolder tempSession = new SessionHolder();

            // When the device is disconnected, the error is recorded and the error connector is
            // taken while still returning true, before any formula is evaluated.
            if (!session.deviceHandler.isEnabled()) { // Check to see if the device is in disconnected state
                session.appState.setError(ErrorCode.ServerError, LanguageManager.getMainString("CommDisabled"));
                session.appState.status = getErrorLabel();
                session.logger.traceFormatted(SessionTracer.TraceCategory.Comm, "Download Execute(): Download %s:%f message status: %s", getId(), session.appState.getErrorCode(), session.appState.getErrorMessage());

                ServiceRegistry.applicationLoader.hideProgress();
                return result;
            }

            // A nonzero result means evaluation failed; the text result is read from
            // tempSession.session.text only after a zero result.
            if (sourceFormula.ref.evaluateWithResult(session, tempSession) != 0) {
                result = false;
                session.showError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaSourcePath")));

                ServiceRegistry.applicationLoader.hideProgress();
                return result;
            }

            // This local copy shadows the sourcePath field, so the evaluated value never
            // overwrites the stored formula text.
            String sourcePath = tempSession.session.text;
            // The same tempSession is reused, so the source text must be captured first; the
            // destination evaluation replaces it.
            if (destFormula.ref.evaluateWithResult(session, tempSession) != 0) {
                result = false;
                session.showError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaDestinationPath")));

                ServiceRegistry.applicationLoader.hideProgress();
                return result;
            }

            // Normalize the destination path to forward slashes
            String destPath = StringUtils.replaceAll2(tempSession.session.text, "\\", "/");
            // Prefix the destination path with the device root (or the working directory joined with it)
            // unless it already starts with it
            String rootPathPrefix;
            // With an empty local file path, the working directory joined with that empty value
            // becomes the prefix instead.
            if (!StringUtils.isEmpty(session.deviceHandler.getLocalFilePath())) {
                rootPathPrefix = session.deviceHandler.getLocalFilePath();
            }
            else {
                rootPathPrefix = StringUtils.joinPaths(session.workingDir, session.deviceHandler.getLocalFilePath());
            }

            // Paths already under the prefix are left as is, so a formula that yields an absolute
            // device path is not prefixed twice.
            if (!destPath.startsWith(rootPathPrefix)) {
                destPath = StringUtils.joinPaths(rootPathPrefix, destPath);
            }

            // The download proceeds only when FileStore.isSafePath accepts the rooted path;
            // otherwise DestPathDirError is recorded.
            if (FileStore.isSafePath(destPath)) {
                boolean auth = this.anonymous;
                // Short-circuit order: the signature prompt appears only for a secure user. A user
                // who is not secure is authorized without a prompt.
                if (!auth) { auth = !session.isCurrentUserSecure() || session.requestElectronicSignature(); }
                if (!auth) {
                    session.appState.setError(ErrorCode.AuthenticationFailed, LanguageManager.getMainString("AuthenticationCanceledError"));
                    session.appState.status = getErrorLabel();
                } else {
                    // Receives reply items from getScriptFile; a nonempty first item is treated as
                    // the reason text.
                    ArrayList<String> tempList = new ArrayList<String>();
                    ServiceRegistry.applicationLoader.setCommRunning(false);
                    ServiceRegistry.applicationLoader.setProgressRange(0, 100);
                    ServiceRegistry.applicationLoader.setProgress(0);
                    ServiceRegistry.applicationLoader.show();

                    String sourceName = sourcePath;
                    String destName = destPath;

                    // A null result from normalizePath counts as an invalid file and returns
                    // false.
                    String workingpath = FileStore.normalizePath(destName);
                    if (workingpath != null) {
                        // The local root is stripped again so getScriptFile receives a path
                        // relative to the device root, not the full rooted one.
                        if (workingpath.startsWith(session.deviceHandler.getLocalFilePath())) {
                            workingpath = workingpath.substring(session.deviceHandler.getLocalFilePath().length());
                        }
                        ResultCode operationResult = session.commClient.getScriptFile(sourceName, workingpath, tempList);
                        switch (operationResult) {
                            case OK:
                                session.appState.status = getNextLabel();
                                if (shouldLogElementMetricInApp) {
                                    // The size is read only when metrics are on, using the same
                                    // relative path passed to getScriptFile; otherwise it stays 0
                                    // in the record.
                                    binaryObjectSize = FileStore.getFileSize(workingpath, StorageLocation.LOCAL);
                                }
                                break;

                            case ErrorReply:
                                // Error codes are assigned directly per reply kind: 2 for an error
                                // reply, 3 for an unrecognized message and 1000 for any other
                                // non-OK result.
                                session.appState.errorCode = 2.0;
                                // This fallback reason is used only when the reply carried no
                                // reason text.
                                if (tempList.size() == 0 || StringUtils.isEmpty(tempList.get(0))) { session.appState.errorMessage = LanguageManager.getMainString(operationResult.getMessageKey()); }
                                session.appState.status = getErrorLabel();
                                // Trace, fallback message and connector are the same pattern in
                                // all three failure branches; only the code and fallback text
                                // differ.
                                session.logger.traceFormatted(SessionTracer.TraceCategory.Comm, "WARNING [%f] %s processing app element [%s]", session.appState.getErrorCode(), session.appState.getErrorMessage(), getId());
                                Log.d("GetFile", "ErrorReply: ErrMess is: " + session.appState.getErrorMessage());
                                break;

                            case UnrecognizedMessage:
                                session.appState.errorCode = 3.0;
                                // For failed get file commands, we expect the first item in the List<String> parameters to contain an explanatory error reason
                                if (tempList.size() == 0 || StringUtils.isEmpty(tempList.get(0))) { session.appState.errorMessage = LanguageManager.getMainString("ServerDoesNotKnow"); }

                                session.appState.status = getErrorLabel();
                                session.logger.traceFormatted(SessionTracer.TraceCategory.Comm, "WARNING [%f] %s processing app element [%s]", session.appState.getErrorCode(), session.appState.getErrorMessage(), getId());
                                break;

                            default:
                                // For unanticipated results, the fallback message embeds the
                                // result's own description into a localized template.
                                session.appState.errorCode = 1000.0;
                                if (tempList.size() == 0 || StringUtils.isEmpty(tempList.get(0))) { session.appState.errorMessage = StringUtils.formatPlaceholders(LanguageManager.getMainString("UnanticipatedError"), new String[]{operationResult.getDescription()}); }
                                session.appState.status = getErrorLabel();
                                session.logger.traceFormatted(SessionTracer.TraceCategory.Comm, "WARNING [%f] %s processing app element [%s]", session.appState.getErrorCode(), session.appState.getErrorMessage(), getId());
                                break;
                        }

                        // A reply list with a nonempty first item overrides any reason set above, including on OK.
                        if (tempList.size() != 0 && !StringUtils.isEmpty(tempList.get(0))) { session.appState.errorMessage = tempList.get(0); }
                        ServiceRegistry.applicationLoader.hideProgress();
                    } else {
                        // The normalized destination was rejected, so this counts as a
                        // formula-level failure: result false and an error dialog, with no
                        // connector set.
                        result = false;
                        session.showError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FileInvalid")));
                        ServiceRegistry.applicationLoader.hideProgress();
                    }
                }
            } else {
                // Unlike the formula failures, this path keeps result true and goes through the
                // error connector.
                session.appState.setError(ErrorCode.DestPathDirError, LanguageManager.getMainString("DestPathDirError"));
                session.appState.status = getErrorLabel();
                session.logger.traceFormatted(SessionTracer.TraceCategory.Operations, "WARNING [%f] %s processing script element [%s]", session.appState.getErrorCode(), session.appState.getErrorMessage(), getId());

                ServiceRegistry.applicationLoader.hideProgress();
            }
        } finally {
            // Runs on every return above, including the early ones, so a metric is written even
            // when nothing was downloaded (size 0).
            if (shouldLogElementMetricInApp) {
                long dtStop = stopWatch.elapsedMillis();
                Log.d("GetFile", "Exec time is " + dtStop + " Binary size is " + binaryObjectSize);
                // The unquoted element detail identifies the element in the record, with size and
                // elapsed milliseconds passed as strings.
                MetricsLoggerHelper.writeAppItemMetricsRecordToFile(ActionType.GetFile,
                        UserAction.unquote(getDetail()),
                        String.valueOf(binaryObjectSize),
                        null,
                        String.valueOf(dtStop),
                        null);
            }
        }

        return result;
    }

    @Override
    public String getName() { return "GetFile"; }

    /**
     * Returns the label box text, which describeExecution appends after the element ID.
     */
    @Override
    public String getParamSummary() { return label.text; }

    @Override
    public boolean parseParams(ClientSession session, ArrayList<String> list) {
        try {
            for (int i = 0; i < list.size(); ++i) {
                String part = list.get(i);

                int index = part.indexOf(':');
                // Skips entries whose colon is first (empty key), last (empty value) or absent.
                // For example, "SFPTH:x" gives key "sfpth" and value "x", because keys are
                // lowercased; values keep their case.
                if ((index >= 1) && (index != part.length() - 1))
                {
                    String key = part.substring(0, index).toLowerCase();
                    String value = part.substring(index + 1);
                    if (key.equals("sfpth")) { sourcePath = UserAction.unquote(value); }
                    else if (key.equals("dfpth")) { destPath = UserAction.unquote(value); }
                    else if (key.equals("next")) { nextConnector = parseConnector(value, "NextConnector"); }
                    else if (key.equals("errnext")) { errorConnector = parseConnector(value, "OnErrorConnector"); }
                    else if (key.equals("anon")) { anonymous = UserAction.parseYesNo(value, false); }
                    else if (key.equals("met")) { metricEnabled = UserAction.parseYesNo(value, true); }
                }
            }
        } catch (Exception ex) {
            // Any exception stops parsing, shows the exception text and then a message naming this
            // element, and reports failure to the loader.
            session.showError(ex.getMessage());
            session.showError(StringUtils.formatPlaceholders(LanguageManager.getString(0, "LoadingItem2Param"), new String[]{getName(), getId()}));
            return false;
        }
        return true;
    }

    @Override
    public boolean parseMoreParams(ClientSession session, ArrayList<String> list) { return true; }

    @Override
    public String getValidationMessages(UserAction appDef, String recordSeparator, String paraSep, int level) {
        StringBuilder result = new StringBuilder();

        IntBox errorStart = new IntBox();
        IntBox errorLength = new IntBox();

        // A source path is required. The destination is optional and only checked when present, so
        // destFormula is parsed only for a nonempty destPath.
        if (StringUtils.isEmpty(sourcePath)) {
            UserAction.appendValidationError(result, recordSeparator, paraSep, getName(), getDetail(), LanguageManager.getMainString("ValidErr_SourceFilenameInvalid"));
        }
        else {
            // On failure, errorStart and errorLength receive the position and span of the formula
            // error, which go into the formula error message.
            int errCode = Formula.parseInternal(appDef, sourcePath, null, sourceFormula, errorStart, errorLength);
            if (errCode != 0) {
                UserAction.appendFormulaError(result, recordSeparator, paraSep, getName(), getDetail(), LanguageManager.getMainString("FormulaSourcePath"), errCode, sourcePath, errorStart.count, errorLength.count);
            } else {
                // The formula must have result type 1; otherwise the wrong-type message names the
                // string type as expected.
                if (sourceFormula.ref.getType() != 1) {
                    UserAction.appendValidationError(result, recordSeparator, paraSep, getName(), getDetail(), StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), new String[]{LanguageManager.getMainString("FormulaSourcePath"), LanguageManager.getMainString("TypeString")}));
                }
            }
        }

        if (!StringUtils.isEmpty(destPath)) {
            int errCode = Formula.parseInternal(appDef, destPath, null, destFormula, errorStart, errorLength);
            if (errCode != 0) {
                UserAction.appendFormulaError(result, recordSeparator, paraSep, getName(), getDetail(), LanguageManager.getMainString("FormulaDestinationPath"), errCode, destPath, errorStart.count, errorLength.count);
            } else {
                if (destFormula.ref.getType() != 1) {
                    UserAction.appendValidationError(result, recordSeparator, paraSep, getName(), getDetail(),
                            StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), new String[]{LanguageManager.getMainString("FormulaDestinationPath"), LanguageManager.getMainString("TypeString")}));
                }
            }
        }

        // Both connector labels are checked against the app definition at the given level,
        // including an empty label when a connector was never parsed.
        UserAction.validateItemRef(appDef, result, recordSeparator, paraSep, getName(), getDetail(), getNextLabel(), LanguageManager.getMainString("NextItem_Next"), level);
        UserAction.validateItemRef(appDef, result, recordSeparator, paraSep, getName(), getDetail(), getErrorLabel(), LanguageManager.getMainString("NextItem_CommErr"), level);
        return result.toString();
    }
}
