/*
 * Saves the current record of a named data set through the session, then moves to the next
 * connector. parseParams reads the data source ID, the next connector and the metric flag. execute
 * resolves the ID to a RecordSet and requires that no item part remains, that the set is open and
 * that it has at least one record; it then calls updateRecord. getValidationMessages checks the ID
 * against the application's download, query and table items, including an optional field name
 * after a dot.
 */
package app.flow;

import android.util.Log;

import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;
import app.core2.ActionType;
import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import util.ItemHolder;
import util.Stopwatch;
import util.StringBox;
import util.StringBoxHolder;
import util.StringUtils;

import java.util.ArrayList;
import session.ClientSession;

/**
 * An item representing the act of updating the current record of a data source.<br>
 */
public final class RecordUpdateStep
extends AppElement
{
	/** Normal (next) connector. */
	private Pair2 nextConnector;
	/** ID of data set to act on. */
	private String dataSourceId;

	public RecordUpdateStep(String id, String detail)
	{
		super(id, detail);
	}

	private String getNextValue()
	{
		return (this.nextConnector == null) ? "" : this.nextConnector.label;
	}

	@Override
	public boolean execute(ClientSession session, UserAction appDef)
	{
		// Output holders for RecordSet.resolvePath. Only itemIdHolder is read afterwards:
		// non-empty text there makes the step fail with InvalidRecSet.
		StringBoxHolder remainingPathHolder = new StringBoxHolder();
		StringBox itemIdHolder = new StringBox();

		boolean isMetricOn = shouldLogMetric(appDef);
		Stopwatch execTimer = new Stopwatch(isMetricOn);

		try
		{
			// Resolve data set.
			RecordSet dataSet = RecordSet.resolvePath(
					session, this.dataSourceId, remainingPathHolder, itemIdHolder);

			if (dataSet == null)
			{
				session.reportError(StringUtils.formatWithString(
						LanguageManager.getString(0, "InvalidRecSet"), this.dataSourceId));
				return false;
			}

			if (!StringUtils.isEmpty(itemIdHolder.text))
			{
				session.reportError(StringUtils.formatWithString(
						LanguageManager.getString(0, "InvalidRecSet"), this.dataSourceId));
				return false;
			}

			// A closed set and a set with no records both report NoCurrentRecordToUpdate.
			if (!dataSet.isOpen())
			{
				session.reportError(StringUtils.formatWithString(
						LanguageManager.getString(0, "NoCurrentRecordToUpdate"), this.dataSourceId));
				return false;
			}
			if (dataSet.recordCount < 1)
			{
				session.reportError(StringUtils.formatWithString(
						LanguageManager.getString(0, "NoCurrentRecordToUpdate"), this.dataSourceId));
				return false;
			}

			// When updateRecord returns false, the step returns false without reporting its own
			// error and without setting the status.
			if (!dataSet.updateRecord(session))
			{
				return false;
			}

			session.appState.status = this.getNextValue();
		}
		finally
		{
			// Runs on every exit, including the early false returns, so failed attempts are timed
			// too.
			if (isMetricOn)
			{
				long executionTime = execTimer.elapsedMillis();
				Log.d("RecordUpdate", "Exec time is " + executionTime);
				MetricsLoggerHelper.writeAppItemMetricsRecordToFile(
						ActionType.RecordUpdate,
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
		return "RecordUpdate";
	}

	@Override
	public String getParamSummary()
	{
		// If no "ds" parameter was parsed, the summary shows "null", because String.format prints
		// a null argument that way.
		return String.format("Source ID [%s];", this.dataSourceId);
	}

	@Override
	public boolean parseParams(ClientSession session, ArrayList<String> params)
	{
		// Keys are case-insensitive. Entries with no colon, a leading colon or nothing after the
		// colon are skipped, and unknown keys are ignored.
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

			if (key.equals("ds"))
			{
				this.dataSourceId = value;
			}
			else if (key.equals("next"))
			{
				this.nextConnector = AppElement.parseConnector(value, "NextConnector");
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

		// An undefined ID is reported with an empty detail string, while every other message here
		// passes getDetail().
		if (StringUtils.isEmpty(this.dataSourceId))
		{
			UserAction.appendValidationError(messages, title, formatString,
					this.getName(), "", LanguageManager.getMainString("ValidErr_DataSourceNotDefined"));
		}
		else
		{
			String dataSourceName;
			FieldLayout dataSet = null;

			// Data source may include a field following a dot.
			int dotIndex = this.dataSourceId.indexOf('.');
			// For "Orders.Total", the item looked up is "Orders" and "Total" is resolved below as
			// a field; with no dot, the whole ID is the item name.
			dataSourceName = (dotIndex == -1) ? this.dataSourceId : this.dataSourceId.substring(0, dotIndex);
			AppElement item = appDef.items.findById(dataSourceName);
			if (item == null)
			{
				UserAction.appendValidationError(messages, title, formatString,
						this.getName(), this.getDetail(), LanguageManager.getMainString("ValidErr_DataSourceUnrecognized"));
			}
			else
			{
				// Download, query and table items all carry a FieldLayout; any other item kind is
				// reported as not a data source and leaves dataSet null.
				if (item instanceof DownloadItem)
				{
					dataSet = ((DownloadItem)item).dataSet;
				}
				else if (item instanceof QuerySource)
				{
					dataSet = ((QuerySource)item).dataSet;
				}
				else if (item instanceof TableAction)
				{
					dataSet = ((TableAction)item).dataSet;
				}
				else
				{
					UserAction.appendValidationError(messages, title, formatString,
							this.getName(), this.getDetail(), LanguageManager.getMainString("ValidErr_DataSourceNotDataSource"));
				}
			}

			// A field after the dot must resolve in that layout and have type 3. Otherwise it is
			// reported as unrecognized or as not a data source.
			if (dataSet != null && dotIndex > -1)
			{
				ItemHolder fieldHolder = new ItemHolder();
				if (!dataSet.resolveField(this.dataSourceId.substring(dotIndex + 1), fieldHolder))
				{
					UserAction.appendValidationError(messages, title, formatString,
							this.getName(), this.getDetail(), LanguageManager.getMainString("ValidErr_DataSourceUnrecognized"));
				}
				else if (fieldHolder.item.type != 3)
				{
					UserAction.appendValidationError(messages, title, formatString,
							this.getName(), this.getDetail(), LanguageManager.getMainString("ValidErr_DataSourceNotDataSource"));
				}
			}
		}

		// The next connector is always checked, with "" passed for a connector that was never
		// given.
		UserAction.validateItemRef(appDef, messages, title, formatString, this.getName(), this.getDetail(),
				this.getNextValue(), LanguageManager.getMainString("NextItem_Next"), level);
		return messages.toString();
	}
}
