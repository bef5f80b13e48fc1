package app.flow;

import android.util.Log;

import app.cache.RepositoryFile;
import app.cache.StorageLocation;
import app.core2.ActionType;
import flow.UserAction;
import app.definition.Pair2;
import app.drawing.FileStore;
import app.language.LanguageManager;
import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;
import java.util.ArrayList;
import java.util.Locale;
import session.ClientSession;
import session.ErrorCode;
import util.IntBox;
import util.RefHolder;
import util.ServiceRegistry;
import util.SessionHolder;
import util.StringUtils;
import util.Stopwatch;
import app.license.ResultCode;
import formula.Formula;

/**
 * 
 * The class downloads a file from the repository and continues at the next
 * connector when the file is available, otherwise at the error connector.
 * 
 */
public final class GetRepositoryFile extends AppElement {
	// raw parameters, which can be in parameter string as fixed or formula
	// string
	private String fileId; // fileid

	/**
	 * Next connector
	 **/
	private Pair2 nextTarget;
	/** Connector if error occurred */
	private Pair2 errorTarget;

	/**
	 * Anonymous flag (whether authentication is skipped)
	 */
	private boolean anonymous = false;

	/**
	 * The formula related to the file id parameter
	 */
	private RefHolder fileIdFormula = new RefHolder();

	private String description = "";

	/**
	 * Constructor with two param, id and label
	 * 
	 * @param id
	 *            ID the id
	 * @param detail
	 *            String the serialized parameter data
	 */
	public GetRepositoryFile(String id, String detail) {
		super(id, detail);
	}

	/**
	 * Get the next connector
	 * 
	 * @return String the connector in label form
	 */
	private String getNextTarget() {
		return (this.nextTarget == null) ? "" : this.nextTarget.label;
	}

	/**
	 * Get the error connector
	 * 
	 * @return String the connector in label form
	 */
	private String getErrorTarget() {
		return (this.errorTarget == null) ? "" : this.errorTarget.label;
	}

	/**
	 * Returns false only when the file id formula cannot be evaluated. Every other outcome sets a
	 * connector and returns true.
	 */
	@Override
	public boolean execute(ClientSession s, UserAction def) {
		// if metrics are requested, start a stopwatch here
		boolean metricsOn = this.shouldLogMetric(def);
		long size = 0;
		Stopwatch sw = new Stopwatch(metricsOn);
		try {
			// check for authentication except for the case of anonymous mode
			if (!anonymous) {
				if (s.isCurrentUserSecure() && !s.isLoggedIn()) {
					s.appState.setError(ErrorCode.AuthenticationFailed,
							LanguageManager.getMainString("AuthenticationCanceledError"));
					s.appState.status = this.getErrorTarget();
					return true;
				}
			}

			// initialize progress bar
			ServiceRegistry.applicationLoader.setCommRunning(false);
			ServiceRegistry.applicationLoader.setProgressRange(0, 100);
			ServiceRegistry.applicationLoader.setProgress(0);
			ServiceRegistry.applicationLoader.show();

			SessionHolder rh = new SessionHolder();
			// Fails before any connector is chosen, so the status is left unchanged.
			if (fileIdFormula.ref.evaluateWithResult(s, rh) != 0) {
				s.showError(StringUtils.formatWithString(LanguageManager.getMainString("EvalFormulaErr"),
						LanguageManager.getMainString("FormulaFileID")));
				return false;
			}
			String tid = rh.session.text;

			// Offline, no download is attempted, and the flow continues only if a copy is already
			// local.
			if (s.commClient.isConnected()) {
				ArrayList<String> errorMsg = new ArrayList<String>();
				// OK from the send clears the queue before the file is looked up.
				ResultCode ret = s.getRepositoryList().refresh(s, errorMsg);
				if (ret == ResultCode.UnrecognizedMessage) {
					s.appState.errorCode = 1;
					s.appState.errorMessage = LanguageManager.getMainString("ServerDoesNotKnow");
				} else if (ret == ResultCode.OK) { // then check its download
													// status
					s.getRepositoryList().forceSave();
					RepositoryFile file = s.getRepositoryList().getFile(tid);
					// Downloads only a file that is known and not yet local. A file that is
					// already local is handled by the lookup below.
					if (file != null && !file.isLocal()) {
						errorMsg.clear();
						ret = file.download(s, errorMsg);
						switch (ret) {
						case OK:
							s.appState.status = this.getNextTarget();
							if (metricsOn) {
								size = FileStore.getFileSize(file.getFullName(), StorageLocation.REPOSITORY);
							}
							return true;
						case UnrecognizedMessage:
							s.appState.errorCode = 1;
							if (errorMsg.size() == 0 || StringUtils.isEmpty(errorMsg.get(0)))
								s.appState.errorMessage = LanguageManager.getMainString("ServerDoesNotKnow");
							else
								s.appState.errorMessage = errorMsg.get(0);
							break;
						default:
							// ErrorReply is counted as error code 1 like UnrecognizedMessage; any
							// other result gives 2.
							s.appState.errorCode = (ret == ResultCode.ErrorReply) ? 1 : 2;
							if (errorMsg.size() == 0 || StringUtils.isEmpty(errorMsg.get(0)))
								s.appState.errorMessage = StringUtils.formatWithString(
										LanguageManager.getMainString("UnanticipatedError"), ret.getDescription());
							else {
								// put returned error message to screen
								s.appState.errorMessage = errorMsg.get(0);
							}
							break;
						}
					}
				}
			}

			// Failed downloads fall through to here. A file that is not local after them leads to
			// the error connector, with the error code and message set above.
			RepositoryFile repoFile = s.getRepositoryList().getFile(tid);
			if (repoFile != null && repoFile.isLocal()) {
				// go to the next target only when the file is available locally
				s.appState.status = this.getNextTarget();
				// Clears any error left by a failed send or download once the local copy is found.
				s.appState.clearError();
				if (metricsOn) {
					size = FileStore.getFileSize(repoFile.getFullName(), StorageLocation.REPOSITORY);
				}
			} else
				s.appState.status = this.getErrorTarget();

		} finally {
			ServiceRegistry.applicationLoader.hideProgress();
			// Metrics are written on every exit, including failures, with size 0 when no file was
			// measured.
			if (metricsOn) {
				long time = sw.elapsedMillis();
				Log.d("GetRepositoryFile", "Exec time is " + time + " Binary size is " + size);
				MetricsLoggerHelper.writeAppItemMetricsRecordToFile(ActionType.GetRepositoryFile,
						UserAction.unquote(this.getDetail()), String.valueOf(size), null, String.valueOf(time), null);
			}
		}

		return true;
	}

	@Override
	public String getName() {
		return "GetRepositoryFile";
	}

	// override the default abstract method
	@Override
	public String getParamSummary() {
		return this.description;
	}

	@Override
	public boolean parseParams(ClientSession s, ArrayList<String> parms) {
		int pos;
		String key, val;
		for (int i = 0; i < parms.size(); i++) {
			String p = parms.get(i);
			pos = p.indexOf(':');
			if (pos < 1 || pos == p.length() - 1)
				continue;
			// Keys are lowercased with a fixed locale, so they are case-insensitive on any device.
			key = p.substring(0, pos).toLowerCase(Locale.US);
			val = p.substring(pos + 1);
			if (key.equals("fid"))
				this.fileId = UserAction.unquote(val);
			else if (key.equals("next"))
				this.nextTarget = parseConnector(val, "NextConnector");
			else if (key.equals("errnext"))
				this.errorTarget = parseConnector(val, "OnErrorConnector");
			else if (key.equals("anon"))
				this.anonymous = UserAction.parseYesNo(val, false);
			else if (key.equals("met"))
				this.metricEnabled = UserAction.parseYesNo(val, true);
		}
		return true;
	}

	@Override
	public boolean parseMoreParams(ClientSession session, ArrayList<String> parms) {
		return true;
	}

	@Override
	public String getValidationMessages(UserAction def, String itemId, String itemLabel, int level) {
		StringBuilder sb = new StringBuilder();
		int errpos;
		IntBox beginpos = new IntBox(), endpos = new IntBox();

		// validate file id
		if (StringUtils.isEmpty(this.fileId)) {
			UserAction.appendValidationError(sb, itemId, itemLabel, this.getName(), this.getDetail(),
					LanguageManager.getMainString("ValidErr_FileIDNotDef"));
		} else {
			if ((errpos = Formula.parseInternal(def, this.fileId, null, this.fileIdFormula, beginpos,
					endpos)) != 0)
				UserAction.appendFormulaError(sb, itemId, itemLabel, this.getName(), this.getDetail(),
						LanguageManager.getMainString("FormulaFileID"), errpos, this.fileId, beginpos.count,
						endpos.count);
			else if (this.fileIdFormula.ref.getType() != 1) {
				String parms[] = { LanguageManager.getMainString("FormulaFileID"),
						LanguageManager.getMainString("TypeString") };
				UserAction.appendValidationError(sb, itemId, itemLabel, this.getName(), this.getDetail(),
						StringUtils.formatPlaceholders(
								LanguageManager.getMainString("ValidErr_FormulaResWrongType"), parms));
			}
		}

		UserAction.validateItemRef(def, sb, itemId, itemLabel, this.getName(), this.getDetail(), this.getNextTarget(),
				LanguageManager.getMainString("NextItem_Next"), level);

		UserAction.validateItemRef(def, sb, itemId, itemLabel, this.getName(), this.getDetail(),
				this.getErrorTarget(), LanguageManager.getMainString("NextItem_Err"), level);

		return sb.toString();

	}
}
