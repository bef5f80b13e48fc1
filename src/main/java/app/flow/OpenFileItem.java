/*
 * Evaluates a path formula, asks the session to open the resulting file, then sets
 * session.appState.status to the label of the next, error or unsupported connector. parseParams
 * reads the dir, next, errnext, unsup and met lines. getValidationMessages compiles the path
 * formula into pathHolder and checks the connectors. execute evaluates that compiled formula, so
 * validation must run before execution. execute sorts the path into remote, local or repository
 * storage before opening it, and in metric mode it times the run and records the elapsed time and
 * local file size in a finally block.
 */
package app.flow;

import android.annotation.SuppressLint;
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
import util.StringUtils;
import util.Stopwatch;

import java.util.ArrayList;

public final class OpenFileItem extends AppElement
{
	// standard
	private String		pathKey = "dir";
	/**
	 * Holds the compiled path formula; its ref is filled only by Formula.parseInternal in
	 * getValidationMessages and is evaluated by execute.
	 */
	private RefHolder	pathHolder = new RefHolder();
	/**
	 * Set only when an unsup line is parsed; it decides whether a disabled file system branches to
	 * the unsupported connector or fails, and whether that connector is validated.
	 */
	private boolean		unsupportedEnabled = false;

	// formulae
	private String		path;

	// connectors
	private Pair2		nextConnector;
	private Pair2		unsupportedConnector;
	private Pair2		errorConnector;

	// constructor
	public OpenFileItem (String id, String detail)
	{
		super(id, detail);
	}

	/**
	 * Like the error and unsupported getters, returns an empty string rather than null when the
	 * connector was never parsed, so callers can assign the result to status directly.
	 */
	private String getNextTarget()
	{
		if (nextConnector == null)
			return "";
		return nextConnector.label;
	}

	/**
	 * Returns null for zero or negative sizes so the metrics record carries no size; a remote path
	 * keeps sizeInBytes at 0 and yields null, while 2048 yields "2048".
	 */
	private String sizeToString(long sizeInBytes)
	{
        if (sizeInBytes <= 0)
        {
            return null;
        }

        return String.valueOf(sizeInBytes);
	}

	private String getErrorTarget()
	{
		if (errorConnector == null)
			return "";
		return errorConnector.label;
	}

	private String getUnsupportedTarget()
	{
		if (unsupportedConnector == null)
			return "";
		return unsupportedConnector.label;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public boolean execute(ClientSession session, UserAction appdef)
	{
		String			str;
		// Defaults to local storage; only an HTTP prefix or a repository-path prefix changes it.
		StorageLocation track = StorageLocation.LOCAL;
		SessionHolder	wh = new SessionHolder();
		long sizeInBytes = 0;

		boolean isMetricEnabled = shouldLogMetric(appdef);

		// The timer starts before any work, so the finally block measures the whole execution,
		// including early returns.
		Stopwatch timer = new Stopwatch(isMetricEnabled);

		// Every return inside this try still runs the finally block, so a metrics record is
		// written whether the element succeeds, fails early or branches.
		try
		{
			// See if file system support is enabled
			if (!session.fileSystemEnabled)
			{
				// File system support is disabled
				if (unsupportedEnabled)
				{
					// Carry on at the alternate target
					session.appState.status = getUnsupportedTarget();
					return true;
				}
				else
				{
					// Show an error and return error flag
					session.showError(LanguageManager.getMainString("Unsupported_FileSys"));
					return false;
				}
			}

			// Open the file
			String filePath = null;
			// Evaluate the path formula
			if (pathHolder.ref.evaluateWithResult(session, wh) != 0)
			{
				// Handle error
				session.showError(StringUtils.formatWithString(LanguageManager.getMainString("EvalFormulaErr"), LanguageManager.getMainString("FormulaSourcePath")));
				return false;
			}
			// The evaluated formula's text is the raw path; validation reports a path formula
			// whose result is not of type 1.
			filePath = wh.session.text;

			// Remote addresses are opened as they are; other paths get forward slashes
			if (filePath.toUpperCase().startsWith("HTTP"))
			{
				// Open the file from a remote server
				track = StorageLocation.OTHER;
			}
			else
			{
				// Backslashes become forward slashes before the prefix comparisons below, so
				// "a\\b.txt" is compared as "a/b.txt".
				filePath = StringUtils.replaceAll2  (filePath, "\\", "/");

				String localRootPath;
				if (StringUtils.isEmpty(session.deviceHandler.getLocalFilePath()))
					localRootPath = StringUtils.joinPaths(session.basePath, session.deviceHandler.getLocalFilePath());
				else
					localRootPath = session.deviceHandler.getLocalFilePath();

                // normalizePath can return null, which is checked just below before any prefix
                // test.
                filePath = FileStore.normalizePath(filePath);

                Log.d("FileSizeCheck", "Path is " + filePath + " Binary size is " + sizeInBytes);

				if (filePath == null)
				{
					// Invalid path
					session.showError(StringUtils.formatWithString(LanguageManager.getMainString("EvalFormulaErr"), LanguageManager.getMainString("FileInvalid")));
					return false;
				}
				else if (filePath.startsWith(session.deviceHandler.getLocalFilePath()))
				{
					// We have deduced that path is for the local file system
					filePath = filePath.substring(session.deviceHandler.getLocalFilePath().length());
					// The local prefix is stripped and the remainder rejoined onto localRootPath,
					// and the joined path must pass isSafePath before the file is treated as
					// local.
					str = StringUtils.joinPaths(localRootPath, filePath);
					if (FileStore.isSafePath(str))
					{
						track = StorageLocation.LOCAL;
					}
					else
					{
						// Path check failed
						session.appState.setError(ErrorCode.DestPathDirError, LanguageManager.getMainString("DestPathDirError"));
						// A rejected path is not a hard failure: the error is recorded in appState
						// and flow continues at the error connector, so the method returns true.
						session.appState.status = getErrorTarget();
						session.logger.traceFormatted(SessionTracer.TraceCategory.Operations, "WARNING [%f] %s processing application element [%s]", session.appState.getErrorCode(), session.appState.getErrorMessage(), getId());
						return true;
					}
				}
				else if (filePath.startsWith(session.deviceHandler.getRepositoryPath()))
				{
					// We have deduced that path is for central storage
					// Extract central path
					filePath = filePath.substring(session.deviceHandler.getRepositoryPath().length());
					// The path passed to openFile is now relative to the repository root, since
					// its prefix was stripped.
					track = StorageLocation.REPOSITORY;
				}
				// Paths matching neither prefix keep the LOCAL default and their full normalized
				// path; the size is read only for local files in metric mode, otherwise
				// sizeInBytes stays 0.
				if (track == StorageLocation.LOCAL && isMetricEnabled)
				{
					// Get file size
					sizeInBytes = FileStore.getFileSize(filePath, track);
				}
			}

			// The error is cleared before opening because success is judged only by whether
			// openFile leaves a non-empty errorMessage.
			try
			{
				// Reset transient state
				session.appState.clearError();

				// Open the file
				session.openFile(filePath, track);

				// Branch on success or failure
				str = session.appState.errorMessage;
				// A null or empty message means success and selects the next connector; any text
				// selects the error connector.
				if (str != null && str.length() > 0)
				{
					// Failed
					session.appState.status = getErrorTarget();
				}
				else
				{
					// Succeeded
					session.appState.status = getNextTarget();
				}
			}
			catch (Exception e)
			{
				// Failed
				Log.e("OpenFile", "Error opening file " + filePath, e);
				// Unlike an error message set by openFile, a thrown exception makes execute return
				// false while still pointing status at the error connector.
				session.appState.status = getErrorTarget();
				return false;
			}

			return true;
		}
		finally
		{
			if (isMetricEnabled)
			{
				// Retrieve the time that passed
				long millis = timer.elapsedMillis();
				Log.d("OpenFile", "Exec time is " + millis + " Binary size is " + sizeInBytes);

				MetricsLoggerHelper.writeAppItemMetricsRecordToFile(
						ActionType.OpenFile,
						UserAction.unquote(getDetail()),
						sizeToString(sizeInBytes),
						null,
						String.valueOf(millis),
						null);
			}
		}
	}

	// Get the metadata name string for this element
	@Override
	public String getName()
	{
		return "OpenFile";
	}

	// Get a parameter summary
	@Override
	public String getParamSummary()
	{
		return "";
	}

	// Parse parameter lines
	@Override
	public boolean parseParams(ClientSession session, ArrayList<String> details)
	{
		String	name, value;
		int		c;
		int		id;

		try
		{
			for (c = 0; c < details.size(); c++)
			{
				name = details.get(c);
				id = name.indexOf (':');
				// Skips lines without both a name and a value: in "dir:" the colon is last and in
				// ":x" it is first, so both are ignored.
				if (id < 1 || id == name.length() -1)
					continue;

				value = name.substring(id +1);
				name = name.substring(0, id).toLowerCase();

				// Names are lower-cased, so "DIR:" and "dir:" both set the path; the matching key
				// comes from pathKey.
				if (name.equals(pathKey))
					path = UserAction.unquote(value);
				else if (name.equals("next"))
					nextConnector = parseConnector (value, "NextConnector");
				else if (name.equals("errnext"))
					errorConnector = parseConnector (value, "OnErrorConnector");
				else if (name.equals("unsup"))
				{
					unsupportedConnector = parseConnector (value, "UnsupportedConnector");
					// The flag is set after parseConnector, so if that call throws, the
					// unsupported branch stays disabled.
					unsupportedEnabled = true;
				}
				else if (name.equals("met"))
				{
					metricEnabled = UserAction.parseYesNo(value, true);
				}
			}
			return true;
		}
		catch (Exception e)
		{
			session.showError(e.getMessage());
			String[] strs = new String[2];
			strs[0] = getName();
			strs[1] = getId();
			session.showError(StringUtils.formatPlaceholders(LanguageManager.getString(0, "LoadingItem2Param"), strs));
			return false;
		}
	}

	// Validate parameter lines
	@Override
	public boolean parseMoreParams(ClientSession session, ArrayList<String> details)
	{
		// This element takes no secondary parameter lines, so it always succeeds.
		return true;
	}

	@Override
	public String getValidationMessages(UserAction appdef, String secName, String paramName, int level)
	{
		StringBuilder result = new StringBuilder();
		IntBox	errorStart = new IntBox();
		IntBox	errorLength = new IntBox();

		// Check formula
		int rc = Formula.parseInternal(appdef, path, null, pathHolder, errorStart, errorLength);
		// On failure errorStart and errorLength locate the error in the source; a null path gets a
		// plain error without position.
		if (rc != 0)
		{
			// Error
			if (path != null)
				UserAction.appendFormulaError(result, secName, paramName, getName(), getDetail(), LanguageManager.getMainString("FormulaPathName"), rc, path, errorStart.count, errorLength.count);
			else
				UserAction.appendValidationError(result, secName, paramName, getName(), getDetail(), LanguageManager.getMainString("FormulaPathName"));
		}
		else
		{
			// Compiled OK
			// Ensure the result is a string
			if (pathHolder.ref.getType() != 1)
			{
				// Only type code 1 is accepted; any other result type is reported along with the
				// expected string type name.
				String[] strs = new String[2];
				strs[0] = LanguageManager.getMainString("FormulaPathName");
				strs[1] = LanguageManager.getMainString("TypeString");
				UserAction.appendValidationError(result, secName, paramName, getName(), getDetail(), StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), strs));
			}
		}

		// Validate connectors
		UserAction.validateItemRef (appdef, result, secName, paramName, getName(), getDetail(), getNextTarget(), LanguageManager.getMainString("NextItem_Next"), level);
		UserAction.validateItemRef (appdef, result, secName, paramName, getName(), getDetail(), getErrorTarget(), LanguageManager.getMainString("NextItem_CommErr"), level);
		// Next and error targets are always checked, the unsupported target only when an unsup
		// line enabled it.
		if (unsupportedEnabled)
			UserAction.validateItemRef (appdef, result, secName, paramName, getName(), getDetail(), getUnsupportedTarget(), LanguageManager.getMainString("NextItem_Unsupported"), level);

		return result.toString();
	}
}
