/*
 * Asks the session for a device location fix and maps the session's result code onto a connector.
 * parseParams reads the timeout in seconds, an accuracy setting, the connectors and the metric
 * flag; a cancel or unsupported connector key also switches on the matching has-flag. execute
 * passes the timeout, accuracy and cancel flag to session.fetchLocation. getValidationMessages
 * checks that an accuracy is set, that a timeout or a cancel option exists, and that each
 * connector in use names a valid item.
 */
package app.flow;

import android.util.Log;

import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;
import app.core2.ActionType;
import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import util.Stopwatch;

import java.util.ArrayList;
import session.ClientSession;

/**
 * An item which captures the device location.<br>
 */
public final class LocationCaptureStep
extends AppElement
{
	/** Action if no fix is captured in the time window. */
	private Pair2 timeoutConnector;
	/** If true, has a "cancelled" connector. */
	private boolean hasCancel;
	/** The cancel connector. */
	private Pair2 cancelConnector;
	/** If true, has an unsupported branch. */
	private boolean hasUnsupported;
	/** Unsupported branch. */
	private Pair2 unsupportedConnector;
	/** Location accuracy desired. */
	private LocationAccuracy accuracyFormat;
	/** Capture timeout. */
	private int timeoutSeconds;
	/** Normal (next) connector. */
	private Pair2 nextConnector;
	/** Error connector. */
	private Pair2 onErrorConnector;

	/**
	 * Defaults are no cancel branch, no unsupported branch, a zero timeout and the default
	 * accuracy. A step left at zero timeout with no cancel connector fails validation.
	 */
	public LocationCaptureStep(String id, String detail)
	{
		super(id, detail);
		this.hasUnsupported = false;
		this.accuracyFormat = LocationAccuracy.getDefault();
		this.timeoutSeconds = 0;
		this.hasCancel = false;
	}

	private String getCancelValue()
	{
		return (this.cancelConnector == null) ?
				"" :
				this.cancelConnector.label;
	}

	private String getNextValue()
	{
		return (this.nextConnector == null) ? "" : this.nextConnector.label;
	}

	private String getOnErrorValue()
	{
		return (this.onErrorConnector == null) ?
				"" :
				this.onErrorConnector.label;
	}

	private String getTimeoutValue()
	{
		return (this.timeoutConnector == null) ?
				"" :
				this.timeoutConnector.label;
	}

	private String getUnsupportedValue()
	{
		return (this.unsupportedConnector == null) ?
				"" :
				this.unsupportedConnector.label;
	}

	@Override
	public boolean execute(ClientSession session, UserAction appDef)
	{
		boolean isMetricOn = shouldLogMetric(appDef);
		Stopwatch execTimer = new Stopwatch(isMetricOn);

		try
		{
			// Result 3 routes to cancel, 1 to timeout, 2 to the error connector and 0 to next. Any
			// other value leaves appState.status unchanged, and execute still returns true.
			int result = session.fetchLocation(this.timeoutSeconds, this.accuracyFormat, this.hasCancel);
			switch (result)
			{
			case 3:
			{
				session.appState.status = this.getCancelValue();
				break;
			}
			case 1:
			{
				session.appState.status = this.getTimeoutValue();
				break;
			}
			case 2:
			{
				// Only the error branch also sets appState.errorMessage, using the localized
				// LocationUnavailable text.
				session.appState.errorMessage = LanguageManager.getMainString("LocationUnavailable");
				session.appState.status = this.getOnErrorValue();
				break;
			}
			case 0:
			{
				// This is the last case, so control leaves the switch without a break.
				session.appState.status = this.getNextValue();
			}
			}
		}
		finally
		{
			// Runs on every exit from the try block, so the fetch time is recorded whichever
			// branch was taken.
			if (isMetricOn)
			{
				long executionTime = execTimer.elapsedMillis();
				Log.d("LocationCapture", "Exec time is " + executionTime);
				MetricsLoggerHelper.writeAppItemMetricsRecordToFile(
						ActionType.LocationCapture,
						UserAction.unquote(this.getDetail()),
						null,
						null,
						String.valueOf(executionTime),
						null);
			}
		}
		return true;
	}

	@Override
	public String getName()
	{
		return "LocationCapture";
	}

	@Override
	public String getParamSummary()
	{
		return "";
	}

	@Override
	public boolean parseParams(ClientSession session, ArrayList<String> params)
	{
		// Same skip rule as the other steps: no colon, a leading colon or an empty value drops the
		// entry. "ti:30" sets a 30-second timeout; the value must be a decimal integer, because
		// Integer.valueOf throws NumberFormatException otherwise.
		for (int i = 0; i < params.size(); i++)
		{
			String param = params.get(i);
			int sepIndex = param.indexOf(':');
			if (sepIndex < 1 || (sepIndex == param.length() - 1))
			{
				continue;
			}
			String key = param.substring(0, sepIndex).toLowerCase();
			String value = param.substring(sepIndex + 1);
			if (key.equals("ti"))
			{
				this.timeoutSeconds = Integer.valueOf(value);
			}
			else if (key.equals("ac"))
			{
				this.accuracyFormat = LocationAccuracy.fromCodeString(value);
			}
			else if (key.equals("next"))
			{
				this.nextConnector = AppElement.parseConnector(value, "NextConnector");
			}
			else if (key.equals("tib"))
			{
				this.timeoutConnector = AppElement.parseConnector(value, "TimeoutConnector");
			}
			else if (key.equals("errnext"))
			{
				this.onErrorConnector = AppElement.parseConnector(value, "OnErrorConnector");
			}
			else if (key.equals("cancel"))
			{
				// Supplying a cancel connector is what enables the cancel option passed to
				// fetchLocation and the cancel-connector check in validation.
				this.cancelConnector = AppElement.parseConnector(value, "CancelConnector");
				this.hasCancel = true;
			}
			else if (key.equals("unsup"))
			{
				this.unsupportedConnector = AppElement.parseConnector(value, "UnsupportedConnector");
				this.hasUnsupported = true;
			}
			else if (key.equals("met"))
			{
				this.metricEnabled = UserAction.parseYesNo(value, true);
			}
		}
		return true;
	}

	@Override
	public boolean parseMoreParams(ClientSession session, ArrayList<String> params)
	{
		return true;
	}

	@Override
	public String getValidationMessages(UserAction appDef, String title, String formatString, int level)
	{
		StringBuilder messages = new StringBuilder();

		if (this.accuracyFormat == null)
		{
			UserAction.appendValidationError(messages, title, formatString, this.getName(), this.getDetail(),
					LanguageManager.getMainString("ValidErr_AcuracyInvalid"));
		}

		// A timeout of exactly zero with no cancel connector is rejected, for example "ti:0" with
		// no "cancel" key.
		if (this.timeoutSeconds == 0 && !this.hasCancel)
		{
			UserAction.appendValidationError(messages, title, formatString, this.getName(), this.getDetail(),
					LanguageManager.getMainString("ValidErr_NoTimeoutOrCancel"));
		}

		// The timeout, unsupported and cancel connectors are checked only when their branch is
		// enabled. The next and error connectors are always checked.
		if (this.timeoutSeconds > 0)
		{
			UserAction.validateItemRef(appDef, messages, title, formatString, this.getName(), this.getDetail(),
					this.getTimeoutValue(), LanguageManager.getMainString("NextItem_Timeout"), level);
		}

		if (this.hasUnsupported)
		{
			UserAction.validateItemRef(appDef, messages, title, formatString, this.getName(), this.getDetail(),
					this.getUnsupportedValue(), LanguageManager.getMainString("NextItem_Unsupported"), level);
		}

		if (this.hasCancel)
		{
			UserAction.validateItemRef(appDef, messages, title, formatString, this.getName(), this.getDetail(),
					this.getCancelValue(), LanguageManager.getMainString("NextItem_Cancel"), level);
		}

		UserAction.validateItemRef(appDef, messages, title, formatString, this.getName(), this.getDetail(),
				this.getNextValue(), LanguageManager.getMainString("NextItem_Next"), level);
		UserAction.validateItemRef(appDef, messages, title, formatString, this.getName(), this.getDetail(),
				this.getOnErrorValue(), LanguageManager.getMainString("NextItem_CommErr"), level);
		return messages.toString();
	}
}
