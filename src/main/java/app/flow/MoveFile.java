/*
 * Moves a file within the device's local file area, with both source and destination given as
 * formulas. parseParams reads the "sfpth" and "dfpth" path formulas, the "next" connector and the
 * "met" metric flag; getValidationMessages compiles both formulas, requires text results and
 * checks the next item reference. execute evaluates the paths, checks their absolute forms with
 * FileStore.isSafePath, then normalizes the evaluated paths, strips any local base prefix and
 * calls FileStore.moveFile. The evaluators are set only by getValidationMessages, so it has to run
 * before execute, and timing is recorded in a finally block whenever metrics are enabled.
 */
package app.flow;

import android.util.Log;

import app.cache.SessionTracer;
import app.cache.StorageLocation;
import app.core2.ActionType;
import flow.UserAction;
import app.definition.Pair2;
import app.drawing.FileStore;
import app.language.LanguageManager;
import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;
import formula.Formula;
import session.ClientSession;
import session.ErrorCode;
import util.IntBox;
import util.RefHolder;
import util.SessionHolder;
import util.Stopwatch;
import util.StringBox;
import util.StringUtils;

import java.util.ArrayList;

/**
 * Moves a file within the managed files folder, which may change
 * its name and/or its location in the same operation.
 */
public final class MoveFile extends AppElement
{
	public MoveFile(String id, String detail)
	{
	    super(id, detail);
	}

    private Pair2 nextConnector;
    private String sourcePath = "";
    private String destinationPath = "";
    private StringBox description = new StringBox();
    private RefHolder sourcePathFormula = new RefHolder();
    private RefHolder destinationPathFormula = new RefHolder();

    @Override
    public String getName(){
        return "MoveFile";
    }

    @Override
    public String getParamSummary() {
        return this.description.text;
    }

    private String getNext() {
        return this.nextConnector == null ? "" : this.nextConnector.label;
    }
    @Override
    public boolean parseParams(ClientSession session, ArrayList<String> paramList) {
        for(int i = 0;i < paramList.size(); i++){
            String param = paramList.get(i);
            int cpos = param.indexOf(':');
            // Accepts only parameters whose colon is neither first nor last, e.g. "next:..." but
            // not "next:"; keys are compared lower-cased, unknown keys are ignored, and parsing
            // always reports success.
            if(cpos >= 1&& cpos != param.length() - 1){
                String idx = param.substring(0, cpos).toLowerCase();
                String val = param.substring(cpos + 1);
                if(idx.equals("sfpth")){
                    this.sourcePath = UserAction.unquote(val);
                }else if(idx.equals("dfpth")){
                    this.destinationPath = UserAction.unquote(val);
                }else if(idx.equals("next")){
                    this.nextConnector = AppElement.parseConnector(val, "NextConnector");
                }else if(idx.equals("met")){
                    this.metricEnabled = UserAction.parseYesNo(val, true);
                }
            }
        }
        return true;
    }

    @Override
    public boolean parseMoreParams(ClientSession session, ArrayList<String> paramList) {
        return true;
    }

    @Override
    public String getValidationMessages(UserAction def, String appId, String appTitle, int level) {
        StringBuilder sb = new StringBuilder();
        IntBox errpos = new IntBox();
        IntBox errlen = new IntBox();
        // The source path is required; the destination is only checked when one is present.
        if(StringUtils.isEmpty(this.sourcePath)){
            UserAction.appendValidationError(sb, appId, appTitle, this.getName(), this.getDetail(), LanguageManager.getMainString("ValidErr_SourceFilenameInvalid"));
        }else{
            // Compiles into sourcePathFormula; a non-zero code is a parse error located by errpos
            // and errlen.
            int parseResult = Formula.parseInternal(def, this.sourcePath, null, this.sourcePathFormula, errpos, errlen);
            if(parseResult != 0){
                UserAction.appendFormulaError(sb, appId, appTitle, this.getName(), this.getDetail(), LanguageManager.getMainString("FormulaSourcePath"), parseResult, this.sourcePath, errpos.count, errlen.count);
            }else if(this.sourcePathFormula.ref.getType() != 1){
                String[] pholders = new String[] {LanguageManager.getMainString("FormulaSourcePath"), LanguageManager.getMainString("TypeString")};
                String msg = StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), pholders);
                UserAction.appendValidationError(sb, appId, appTitle, this.getName(), this.getDetail(), msg);
            }
        }

        // Skipped when empty, so no destination evaluator is compiled here; execute treats a
        // missing destination evaluator as an evaluation error and stops.
        if(StringUtils.isEmpty(this.destinationPath) == false){
            int majorCode = Formula.parseInternal(def, this.destinationPath, null, this.destinationPathFormula, errpos, errlen);
            if(majorCode != 0){
                UserAction.appendFormulaError(sb, appId, appTitle, this.getName(), this.getDetail(), LanguageManager.getMainString("FormulaDestinationPath"), majorCode, this.destinationPath, errpos.count, errlen.count);
            }else if(this.destinationPathFormula.ref.getType() != 1){
                String[] pholders = new String[] {LanguageManager.getMainString("FormulaDestinationPath"), LanguageManager.getMainString("TypeString")};
                String msg = StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), pholders);
                UserAction.appendValidationError(sb, appId, appTitle, this.getName(), this.getDetail(), msg);
            }
        }
        UserAction.validateItemRef(def, sb, appId, appTitle, this.getName(), this.getDetail(), this.getNext(), LanguageManager.getMainString("NextItem_Next"), level);
        return sb.toString();
    }

    @Override
    public boolean execute(ClientSession session, UserAction def) {

        boolean enableMetric = shouldLogMetric(def);
        Stopwatch sw = null;
        // Created before the try so the finally block can read the elapsed time on every exit
        // path.
        sw = new Stopwatch(enableMetric);

        try
        {
            SessionHolder pval = new SessionHolder();
            if(this.sourcePathFormula.ref.evaluateWithResult(session, pval) != 0){
                String msg = StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaSourcePath"));
                session.showError(msg);
                return false;
            }else{
                // Copied out now because pval is reused for the destination formula right after.
                String srcPathRel = pval.session.text;
                if(this.destinationPathFormula.ref == null || this.destinationPathFormula.ref.evaluateWithResult(session, pval) != 0){
                    String msg = StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaDestinationPath"));
                    session.showError(msg);
                    return false;
                }else{
                    String dstPathRel = pval.session.text;
                    String managedFilesDir;
                    // When the local file path is empty it is joined onto session.baseDir;
                    // otherwise the local path alone is used as the managed directory.
                    if( StringUtils.isEmpty(session.deviceHandler.getLocalFilePath()) ){
                        managedFilesDir = StringUtils.joinPaths(session.baseDir, session.deviceHandler.getLocalFilePath());
                    }else{
                        managedFilesDir = session.deviceHandler.getLocalFilePath();
                    }

                    // These absolute forms are used only for the isSafePath checks below; the move
                    // itself works from the normalized evaluated paths.
                    String srcPathAbs = StringUtils.joinPaths(managedFilesDir, srcPathRel);
                    String dstPathAbs = StringUtils.joinPaths(managedFilesDir, dstPathRel);

                    // Validate before moving
                    if( !FileStore.isSafePath(dstPathAbs)) {
                        // A failed check is not fatal: the error is recorded in the app state, the
                        // flow goes on to the next item and execute returns true. Both checks
                        // report DestPathDirError, the source check included.
                        session.appState.setError(ErrorCode.DestPathDirError, LanguageManager.getMainString("DestPathDirError"));
                        session.appState.status = this.getNext();
                        session.logger.traceFormatted(SessionTracer.TraceCategory.Operations, "WARNING [%f] %s processing application element [%s]", session.appState.getErrorCode(), session.appState.getErrorMessage(), this.getId());
                        return true;
                    }

                    // Validate the source path as well
                    if( !FileStore.isSafePath(srcPathAbs)) {
                        session.appState.setError(ErrorCode.DestPathDirError, LanguageManager.getMainString("DestPathDirError"));
                        session.appState.status = this.getNext();
                        session.logger.traceFormatted(SessionTracer.TraceCategory.Operations, "WARNING [%f] %s processing application element [%s]", session.appState.getErrorCode(), session.appState.getErrorMessage(), this.getId());
                        return true;
                    }

                    // The next label is set before the move, so the later early returns in this
                    // block leave it in place.
                    session.appState.status = this.getNext();
                    // Backslashes become forward slashes before normalizing, so "dir\\a.txt" is
                    // handled like "dir/a.txt"; a null result means the path could not be
                    // normalized and is shown as an evaluation error.
                    String outAbsPath = FileStore.normalizePath(StringUtils.replaceAll2(dstPathRel, "\\", "/"));

                    // Verify the expression yielded a rational path
                    if (outAbsPath == null) {
                        session.showError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FileInvalid")));
                        return false;
                    }

                    // Enforce project-relative path: strip the base path if an absolute path was given
                    if (outAbsPath.startsWith(session.deviceHandler.getLocalFilePath())) {
                        // For example, with a local file path of "/data/files", an evaluated
                        // "/data/files/in/a.txt" becomes "/in/a.txt".
                        outAbsPath = outAbsPath.substring(session.deviceHandler.getLocalFilePath().length());
                    }

                    // Check the validity of the source parameter, and remove the local folder base path to render it project relative
                    String srcAbsPath = FileStore.normalizePath(StringUtils.replaceAll2(srcPathRel, "\\", "/"));

                    // Verify the expression yielded a rational path
                    if (srcAbsPath == null) {
                        session.showError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FileInvalid")));
                        return false;
                    }

                    // Enforce project-relative path: strip the base path if an absolute path was given
                    if (srcAbsPath.startsWith(session.deviceHandler.getLocalFilePath())) {
                        srcAbsPath = srcAbsPath.substring(session.deviceHandler.getLocalFilePath().length());
                    }

                    // Actually perform the move of source file
                    // to the new location expressed by the destination path parameter
                    FileStore.moveFile(srcAbsPath, outAbsPath, StorageLocation.LOCAL);
                }
            }
        }
        finally
        {
            // Runs on every exit, including early returns and exceptions, logging the elapsed time
            // and writing a metrics record labelled with the unquoted detail text.
            if( enableMetric )
            {
                long elapsedTime = sw.elapsedMillis();
                Log.d("MoveFile", "Exec time is " + elapsedTime);
                MetricsLoggerHelper.writeAppItemMetricsRecordToFile( ActionType.MoveFile, UserAction.unquote(getDetail()), null,null, String.valueOf(elapsedTime), null );
            }
        }

        return true;
    }
}
