/*
 * Uploads a local file through session.commClient and branches the flow on the outcome by writing
 * a connector label into appState.status. execute first requires communications to be enabled and,
 * for non-anonymous use by a secure user, an accepted electronic signature. It then shows a
 * progress bar and gets the file spec from one of two places. Without the binary flag, the spec
 * comes from pathFormula, which getValidationMessages parses from the dir value; it is checked
 * with FileStore.isSafePath and the existing local file may be renamed with a timestamp prefix.
 * With the binary flag, it comes from getPropertyValue. After the upload, the error code, message
 * and status are set for the result, the file name may be stored in a variable, and a metric is
 * written in finally.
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
import app.license.ResultCode;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;
import formula.Formula;
import session.ClientSession;
import session.ErrorCode;
import util.IntBox;
import util.RefHolder;
import util.ServiceRegistry;
import util.SessionHolder;
import util.Stopwatch;
import util.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class SendFileAction extends AppElement {
	/**
	 * When true, the electronic-signature check in execute is skipped.
	 */
	private boolean anonymous = false;
	/**
	 * Holds formula source for the file path, not a plain directory; getValidationMessages parses
	 * it into pathFormula.
	 */
	private String directory = "";
	/**
	 * Id of the variable that receives the uploaded file's name, i.e. the part of the spec after
	 * the last '/'.
	 */
	private String checksumVar;
	/**
	 * Used only in binary mode, as the property passed to getPropertyValue to obtain the spec.
	 */
	private String fileName = "";
	private boolean binary = false;
	private Pair2 nextConnector;
	private Pair2 errorConnector;
	private Pair2 cancelConnector;
	/**
	 * Set only by an exact, case-sensitive "y" on the renfi line.
	 */
	private boolean renameExisting = false;
	/**
	 * Filled by getValidationMessages in non-binary mode; execute dereferences its ref, so
	 * validation must run first.
	 */
	private RefHolder pathFormula = new RefHolder();

	public SendFileAction(String id, String detail) {
		super(id, detail);
	}

	/**
	 * As with the other two connector getters, returns "" when the connector line was absent.
	 */
	private String cancelTargetId() {
		return this.cancelConnector == null ? "" : this.cancelConnector.label;
	}

	private String nextTargetId() {
		return this.nextConnector == null ? "" : this.nextConnector.label;
	}

	private String commErrTargetId() {
		return this.errorConnector == null ? "" : this.errorConnector.label;
	}
	
	/* (non-Javadoc)
	 * @see app.flow.AppElement#execute(session.ClientSession, app.definition.UserAction)
	 */
	@Override
	public boolean execute(ClientSession session, UserAction appDef) {
		String spec = "";
		ArrayList<String> arrayBox;
		SessionHolder rightSide = new SessionHolder();
		long binarySize = 0;
		boolean logMetric = shouldLogMetric(appDef);
		Stopwatch watch = new Stopwatch(logMetric);
		try {
			//If communications are currently disabled, set an appropriate error state, branch to the error connector and return true.
			if ((!session.deviceHandler.isEnabled())) {
				// This happens before the progress bar is shown, so nothing needs hiding.
				// Returning true lets the flow continue along the error connector.
				session.appState.errorCode = 1;
				session.appState.errorMessage = LanguageManager.getMainString("CommDisabled");
				session.appState.status = commErrTargetId();
				session.logger.traceFormatted(
					SessionTracer.TraceCategory.Comm,
					"Download Execute(): Download %s:%f message status: %s",
					getId(),
					Double.valueOf(session.appState.errorCode),
					session.appState.errorMessage);
				return true;
			}
			
			//If the designer specified non-anonymous communications, the user is secure and authentication was not cancelled, report an authentication failure.
			if ((!this.anonymous) && (session.isCurrentUserSecure()) && (!session.requestElectronicSignature())) {	
				session.appState.setError(ErrorCode.AuthenticationFailed, LanguageManager.getMainString("AuthenticationCanceledError"));
				session.appState.status = commErrTargetId();
				return true;			
			}

			//Initialize the progress bar.	
			ServiceRegistry.applicationLoader.setCommRunning(false);
			ServiceRegistry.applicationLoader.setProgressRange(0, 100);
			ServiceRegistry.applicationLoader.setProgress(0);
			ServiceRegistry.applicationLoader.show();
			
			//If binary flag is not set, attempt to evaluate designer-defined source path.
			if(!this.binary) {
				if (this.pathFormula.ref.evaluateWithResult(session, rightSide) != 0) {
					session.reportError(
							StringUtils.formatWithString(LanguageManager.getMainString("EvalFormulaErr"),LanguageManager.getMainString("FormulaSourcePath")));
					ServiceRegistry.applicationLoader.hideProgress();
					// A path formula failure is the only exit that returns false; every other
					// outcome returns true and branches through appState.status.
					return false;
				}

				//Convert backslashes to forward slashes in the designer-defined path and file name.
				spec = StringUtils.replaceAll2(rightSide.session.text, "\\", "/");
				String basePath = "";
				if (StringUtils.isEmpty(session.deviceHandler.getLocalFilePath())) 
					basePath = StringUtils.joinPaths(session.rootPath, session.deviceHandler.getLocalFilePath());
				else 
					basePath = session.deviceHandler.getLocalFilePath();
				// The check runs on the spec joined to basePath; a rejected path sets
				// DestPathDirError, branches to the error connector and returns true.
				if (!FileStore.isSafePath(StringUtils.joinPaths(basePath, spec))) {
				
					session.appState.setError(ErrorCode.DestPathDirError, LanguageManager.getMainString("DestPathDirError"));
	        		session.appState.status = commErrTargetId();
					session.logger.traceFormatted(
							SessionTracer.TraceCategory.Operations,
							"WARNING [%f] %s processing application element [%s]",
							session.appState.getErrorCode(), session.appState.getErrorMessage(), getId());
					ServiceRegistry.applicationLoader.hideProgress();
					return true;
				}
				if (this.renameExisting) {
					// Example: "a.txt" is renamed to "<14-digit timestamp>_a.txt" in the LOCAL
					// directory. spec takes the new name even when the file does not exist, and
					// that name is what gets uploaded and stored.
					SimpleDateFormat sdf  = new SimpleDateFormat("MMddyyyyHHmmss");
					Date dt = new Date();
					File src = new File(FileStore.getDirectory(AppMain.controller, StorageLocation.LOCAL),spec);
					spec = sdf.format(dt)+"_"+spec;
					File dest = new File(FileStore.getDirectory(AppMain.controller, StorageLocation.LOCAL),spec);
					if(src.exists()) {
						src.renameTo(dest);
					}
				}
			} else { //If binary flag is set
				//Prompt user for destination path.
				spec = session.getPropertyValue(this.fileName, this.renameExisting);

				//If user cancelled destination path prompt, then branch to the cancel connector and exit.
				if (spec.equals("cancelled")) {
					session.appState.status = cancelTargetId();
					ServiceRegistry.applicationLoader.hideProgress();
					return true;
				}
			}

            //Issue the file request to the server.
			arrayBox = new ArrayList<String>();
			ResultCode sr;
			if(this.binary) {
				// In binary mode the spec is split at the last '/': "docs/r.pdf" gives the name
				// "r.pdf" and the directory "docs". With no '/', lastIndexOf returns -1, so the
				// name is the whole spec and Math.max turns the directory into "".
				sr = session.commClient.uploadFile(spec.substring(spec.lastIndexOf("/")+1), spec.substring(0, Math.max(spec.lastIndexOf("/"), 0)), false, arrayBox, StorageLocation.LOCAL);
			} else {
				// In path mode the whole spec, which may include subfolders, is passed with an
				// empty directory.
				sr = session.commClient.uploadFile(spec, "", false, arrayBox, StorageLocation.LOCAL);
			}
			
	    	 // Only OK branches to the next connector; ErrorReply and every other result branch to
	    	 // the communication-error connector.
	    	 switch(sr)
	         {
	             case ErrorReply: //Branch to the error connector, set the error code, error string and status, and write a trace message.			         
	            	 Log.d("SendFile", "ErrorReply");
	                 // Error code 2 marks a server error reply; the message is the reply's first
	                 // line or "" when none came back.
	                 session.appState.errorCode = 2;
	                 session.appState.errorMessage = arrayBox.size() > 0 ? arrayBox.get(0) : "";
	                 session.appState.status = commErrTargetId();
	                 session.logger.traceFormatted(
	                     SessionTracer.TraceCategory.Comm,
	                     "WARNING [%f] %s processing application element [%s]",
	                     session.appState.getErrorCode(), session.appState.getErrorMessage(), getId()                                                         
	                 );
	                 break;	                 
	             case OK: 
	            	 Log.d("SendFile", "OK");
	            	 session.appState.status = nextTargetId();
	            	 // The file size is read only when metrics are on, so binarySize stays 0 in
	            	 // the metric otherwise.
	            	 if(shouldLogMetric(appDef)) {
	            		 binarySize = FileStore.getFileSize(spec, StorageLocation.LOCAL);
	            	 }
	            	 break;		           
	             default: //Any other result is reported as an unanticipated error.	
	            	 // Code 1000 covers every other result; the reply's first line is preferred,
	            	 // otherwise the result description is put into the UnanticipatedError text.
	            	 session.appState.errorCode = 1000;
	    	         if ((arrayBox.size() == 0) || (StringUtils.isEmpty(arrayBox.get(0))))
	    	        	 session.appState.errorMessage = StringUtils.formatPlaceholders(LanguageManager.getMainString("UnanticipatedError"),new String[]{sr.getDescription()});
	    	         else
	    	        	 session.appState.errorMessage = arrayBox.get(0);
	    	         session.appState.status = commErrTargetId();
	    	         session.logger.traceFormatted(
	         		SessionTracer.TraceCategory.Comm,
	         		"WARNING [%f] %s processing application element [%s]",
	         		session.appState.getErrorCode(),session.appState.getErrorMessage(),getId()
	    	         );    	
	         }

			//If a system variable was specified, update its value to the local filename, if one was downloaded.
			if ((this.checksumVar != null) && (!StringUtils.isEmpty(spec))) {
				session.appState.attributes.put(this.checksumVar, spec.substring(spec.lastIndexOf("/")+1));
			}

            //Terminate the progress bar and return true to continue execution.
			ServiceRegistry.applicationLoader.hideProgress();
		}finally {
			// Because this sits in finally, the metric is written on every exit, early returns
			// included.
			if (logMetric) {
				long execTime = watch.elapsedMillis();
				Log.d("SendFile", "Exec time is "+execTime+" Binary size is "+binarySize);
				MetricsLoggerHelper.writeAppItemMetricsRecordToFile(
						ActionType.SendFile, 
						UserAction.unquote(this.getDetail()), 
						String.valueOf(binarySize), null, String.valueOf(execTime), null);
			}
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see app.flow.AppElement#getName()
	 */
	@Override
	public String getName() {
		return "SendFile";
	}

	/* (non-Javadoc)
	 * @see app.flow.AppElement#getParamSummary()
	 */
	@Override
	public String getParamSummary() {
		// No parameter summary is produced; the method always returns an empty string.
		return "";
	}

	/* (non-Javadoc)
	 * @see app.flow.AppElement#parseParams(session.ClientSession, java.util.ArrayList)
	 */
	@Override
	public boolean parseParams(ClientSession session, ArrayList<String> paramList) {
		String line;
		int colon;
		String value;
		String key;
		
		for (int index = 0; index < paramList.size(); index++) {
			line = paramList.get(index);
			colon = line.indexOf(':');
			// Skips lines with no colon, an empty key (colon first) or an empty value (colon
			// last). Keys are lower-cased with the default locale.
			if ((colon < 1) || (colon == line.length() - 1)) {
				continue;
			}

			key = line.substring(0, colon).toLowerCase();
			value = line.substring(colon + 1);

			if (key.equals("dir")) {
				this.directory = UserAction.unquote(value);
			} else if (key.equals("sfv")) {
				this.checksumVar = value;
			} else if (key.equals("bf")) {
				this.binary = UserAction.parseYesNo(value, false);
			} else if (key.equals("ff")) {
				this.fileName = UserAction.unquote(value);
			} else if (key.equals("next")) {
				this.nextConnector = parseConnector(value, "NextConnector");
			} else if (key.equals("errnext")) {
				this.errorConnector = parseConnector(value, "OnErrorConnector");
			} else if (key.equals("anon")) {
				this.anonymous = UserAction.parseYesNo(value, false);
			} else if (key.equals("cancel")) {
				this.cancelConnector = parseConnector(value, "CancelConnector");
			}else if(key.equals("met")){
				this.metricEnabled = UserAction.parseYesNo(value, true);
			}else if(key.equals("renfi")){
				this.renameExisting = value.equals("y") ? true : false;
			}
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see app.flow.AppElement#parseMoreParams(session.ClientSession, java.util.ArrayList)
	 */
	@Override
	public boolean parseMoreParams(ClientSession session, ArrayList<String> errors) {
		// No extra parameters are read; the method always succeeds.
		return true;
	}

	/* (non-Javadoc)
	 * @see app.flow.AppElement#getValidationMessages(app.definition.UserAction, java.lang.String, java.lang.String, int)
	 */
	@Override
	public String getValidationMessages(UserAction appDef, String blockId, String blockName, int level) {
		StringBuilder errors = new StringBuilder();
		IntBox start = new IntBox();
		IntBox end = new IntBox();

		// In path mode the dir formula must parse and have type 1, matched to the TypeString
		// message; in binary mode only the cancel connector is checked, because that mode can
		// branch to it.
		if(this.binary == false) {			
			int errCode = Formula.parseInternal(appDef, this.directory, null, this.pathFormula , start, end);
			if (errCode != 0) {
				UserAction.appendFormulaError(errors, blockId,	blockName, getName(),
						getDetail(), LanguageManager.getMainString("FormulaPathName"), errCode, this.directory, start.count, end.count);
			}
			else {
				if(this.pathFormula.ref.getType() != 1 )
					{
						String[] replacements = {
								LanguageManager.getMainString("FormulaPathName"), 
								LanguageManager.getMainString("TypeString")
								};
						UserAction.appendValidationError(errors, blockId, blockName, getName(), getDetail(),
								StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"),  replacements));
					}
			}
		} else {
			UserAction.validateItemRef(appDef, errors, blockId, blockName, getName(),
					getDetail(), cancelTargetId(),
					LanguageManager.getMainString("NextItem_Cancel"),
					level);
		}
		
		// When set, the id must name a VariableItem of data type 1; any other kind of item gets
		// the wrong-item message built from the variable and parameter kind names.
		if (this.checksumVar != null) {
			AppElement element = appDef.items.findById(this.checksumVar);

			if (element instanceof VariableItem) {
				VariableItem var = (VariableItem) element;

				// Data type 1 is string.
				if (var.dataType != 1)
					UserAction.appendValidationError(errors, blockId,
							blockName,
							getName(),
							getDetail(),
							LanguageManager.getMainString("ValidErr_SendFileVarNotString"));
			} else {
				String[] replacements = {
						VariableItem.kindName(),
						ParameterItem.kindName()
				};
				UserAction.appendValidationError(errors, blockId,
						blockName,
						getName(),
						getDetail(),
						StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_SendFileVarWrongItem"), replacements));
			}
		}
		
		// The next and communication-error connector targets are checked in both modes.
		UserAction.validateItemRef(appDef, errors, blockId, blockName, getName(),
				getDetail(), nextTargetId(),
				LanguageManager.getMainString("NextItem_Next"),
				level);
		
		UserAction.validateItemRef(appDef, errors, blockId, blockName, getName(),
				getDetail(), commErrTargetId(),
				LanguageManager.getMainString("NextItem_CommErr"),
				level);
		return errors.toString();
	}

}
