/*
 * Builds a fixed-width record and adds it to a table data set. parseParams collects the target ID,
 * a status literal or formula text, the next connector and semicolon-separated field value texts.
 * getValidationMessages checks these against the target table and parses each value into
 * fieldResults in table field order; execute reads those parsed formulas, so it depends on
 * validation having run. execute produces a status character, evaluates each field formula, pads
 * each result to its field width and passes the joined string to the data set's addRecord.
 */
package app.flow;

import android.util.Log;

import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;
import app.core2.ActionType;
import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import formula.Formula;
import util.IntBox;
import util.RefHolder;
import util.SessionHolder;
import util.Stopwatch;
import util.StringBox;
import util.StringBoxHolder;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Locale;
import session.ClientSession;

/**
 * An item which adds a record to a table.<br>
 */
public final class TableRecordAddStep
extends AppElement
{
	/** ID of data set to act on. */
	private String targetId;
	/** Quoted string or formula yielding a status character. */
	private String targetStatus;
	/** Quoted string or formula yielding a status character. */
	private RefHolder statusFormula;
	/** Normal (next) connector. */
	private Pair2 nextConnector;
	/** Unparsed values for table fields. */
	private ArrayList<String> fieldValues;
	/** Parsed values for table fields. */
	private ArrayList<Formula> fieldResults;

	/**
	 * statusFormula holds a Formula object from the start rather than null. fieldValues is filled
	 * by parseParams, and fieldResults by getValidationMessages.
	 */
	public TableRecordAddStep(String id, String detail)
	{
		super(id, detail);
		this.statusFormula = new RefHolder();
		this.statusFormula.ref = new Formula();
		this.fieldValues = new ArrayList<String>();
		this.fieldResults = new ArrayList<Formula>();
	}

	private String getNextValue()
	{
		return (this.nextConnector == null) ? "" : this.nextConnector.label;
	}

	@Override
	public boolean execute(ClientSession session, UserAction appDef)
	{
		// resultHolder receives each formula result in turn, the status first and then each field,
		// so every read of resultHolder.session.text follows its own evaluation.
		SessionHolder resultHolder = new SessionHolder();
		StringBoxHolder remainingPathHolder = new StringBoxHolder();
		StringBox itemIdHolder = new StringBox();

		boolean isMetricOn = shouldLogMetric(appDef);
		Stopwatch execTimer = new Stopwatch(isMetricOn);

		try
		{
			// Resolve data set.
			RecordSet dataSet = RecordSet.resolvePath(
					session, this.targetId, remainingPathHolder, itemIdHolder);
			if (dataSet == null)
			{
				session.reportError(StringUtils.formatWithString(
						LanguageManager.getString(0, "InvalidRecSet"), this.targetId));
				return false;
			}
			// The resolved path must be a TableAction. Any other record-set owner fails with
			// ItemNotATable before the open check.
			if (!(remainingPathHolder.box instanceof TableAction))
			{
				session.reportError(StringUtils.formatWithString(
						LanguageManager.getString(0, "ItemNotATable"), this.targetId));
				return false;
			}
			if (!StringUtils.isEmpty(itemIdHolder.text))
			{
				session.reportError(StringUtils.formatWithString(
						LanguageManager.getString(0, "InvalidRecSet"), this.targetId));
				return false;
			}
			if (!dataSet.isOpen())
			{
				session.reportError(StringUtils.formatWithString(
						LanguageManager.getString(0, "RecordSetNotOpen"), this.targetId));
				return false;
			}

			// The capacity is the record length plus one for the status character, which is
			// appended first.
			StringBuffer newRecord = new StringBuffer(dataSet.structure.recordLength + 1);

			// Does status character come from a literal?
			char status = 0;
			// A one-character targetStatus is used as a literal. Any other length is treated as
			// formula text evaluated through statusFormula, so "A" gives 'A' directly without
			// evaluation.
			if (this.targetStatus.length() == 1)
			{
				status = this.targetStatus.charAt(0);
				// Does formula yield a status character?
			}
			else if (this.statusFormula.ref.evaluateWithResult(session, resultHolder) != 0)
			{
				session.reportError(StringUtils.formatWithString(
						LanguageManager.getString(0, "EvalFormulaErr"),
						LanguageManager.getString(0, "FormulaStatusCharacter")));
				return false;
			}
			else if (resultHolder.session.text.length() != 1)
			{
				session.reportError(StringUtils.formatWithString(
						LanguageManager.getString(0, "ValidErr_StatusCharBadData"),
						LanguageManager.getString(0, "FormulaStatusCharacter")));
				return false;
			}
			else if (resultHolder.session.text.charAt(0) == '*')
			{
				session.reportError(StringUtils.formatWithString(
						LanguageManager.getString(0, "ValidErr_StatusCharAllStatus"),
						LanguageManager.getString(0, "FormulaStatusCharacter")));
				return false;
			}
			else
			{
				status = resultHolder.session.text.charAt(0);
			}

			newRecord.append(status);

			// Resolve values.
			int dataLength = 0;
			FieldLayout dataStructure = dataSet.getStructure();
			// Append all results as padded fields.
			for (int i = 0; i < this.fieldValues.size(); i++)
			{
				TypedValue2 field = dataStructure.fields.get(i);
				// Try to evaluate field value.
				if (this.fieldResults.get(i).evaluateWithResult(session, resultHolder) != 0)
				{
					session.reportError(StringUtils.formatWithString(
							LanguageManager.getString(0, "EvalFormulaErr"),
							StringUtils.formatWithString(
									LanguageManager.getString(0, "FormulaFieldSpec"), field.text)));
					return false;
				}
				dataLength = resultHolder.session.text.length();
				// A result longer than its field fails the whole step. A shorter one is padded
				// with spaces on the right, so "AB" in a 5-wide field becomes "AB   ".
				if (dataLength > field.length)
				{
					session.reportError(StringUtils.formatWithString(
							LanguageManager.getString(0, "DataTooLongForField"), field.text));
					return false;
				}
				newRecord.append(StringUtils.padRightSpaces(resultHolder.session.text, field.length));
			}

			// Reload data.
			dataSet = session.recordSets.get(this.targetId);
			if (!dataSet.addRecord(session, newRecord.toString()))
			{
				return false;
			}

			session.appState.status = this.getNextValue();
		}
		finally
		{
			if (isMetricOn)
			{
				long executionTime = execTimer.elapsedMillis();
				Log.d("TableRecordAdd", "Exec time is " + executionTime);
				MetricsLoggerHelper.writeAppItemMetricsRecordToFile(
						ActionType.TableRecordAdd,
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
		return "TableRecordAdd";
	}

	@Override
	public String getParamSummary()
	{
		return String.format("Target ID [%s];Target Status [%s];", this.targetId, this.targetStatus);
	}

	@Override
	public boolean parseParams(ClientSession session, ArrayList<String> params)
	{
		// Keys are lower-cased with Locale.US. A trailing colon gives an empty value rather than
		// skipping the entry; only a leading colon is skipped.
		for (int i = 0; i < params.size(); i++)
		{
			String param = params.get(i);
			String key;
			String value;
			int sepIndex = param.indexOf(':');
			// A parameter without a colon is a key with an empty value.
			if (sepIndex == -1)
			{
				key = param;
				value = "";
			}
			else
			{
				if (sepIndex == 0)
				{
					continue;
				}
				key = param.substring(0, sepIndex).toLowerCase(Locale.US);
				value = param.substring(sepIndex + 1);
			}
			if (key.equals("ds"))
			{
				this.targetId = value;
			}
			else if (key.equals("st"))
			{
				// The unquoted text is stored, and its length later decides whether execute treats
				// it as a literal or as a formula.
				this.targetStatus = UserAction.unquote(value);
			}
			else if (key.equals("next"))
			{
				this.nextConnector = AppElement.parseConnector(value, "NextConnector");
			}
			else if (key.equals("f"))
			{
				try
				{
					// The value is split on ';' by splitQuoted, and each piece is unquoted and
					// appended, so repeated "f" keys keep adding values. A failure leaves
					// fieldValues short, which the count check in validation then reports.
					ArrayList<String> valueArray = UserAction.splitQuoted(value, ';');
					String temp;
					for (int j = 0; j < valueArray.size(); j++)
					{
						temp = valueArray.get(j);
						this.fieldValues.add(UserAction.unquote(temp));
					}
				}
				catch (Exception e)
				{
					// Error handled by validation code.
				}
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
		AppElement item = null;
		RefHolder parsedResult = new RefHolder();
		IntBox line = new IntBox();
		IntBox column = new IntBox();

		if (StringUtils.isEmpty(this.targetId))
		{
			UserAction.appendValidationError(messages, title, formatString, this.getName(), this.getDetail(),
					LanguageManager.getMainString("ValidErr_TargetDataSetNotDefined"));
		}
		else
		{
			item = appDef.items.findById(this.targetId);
			// Is referenced table present?
			if (item == null)
			{
				String errorText = StringUtils.formatWithString(
						LanguageManager.getMainString("ValidErr_ItemDoesNotExist"), this.targetId);
				UserAction.appendValidationError(messages, title, formatString, this.getName(), this.getDetail(),
						errorText);
			}
			else if (!(item instanceof TableAction))
			{
				String[] args =
				{
						this.targetId, "Table"
				};
				String errorText = StringUtils.formatPlaceholders(
						LanguageManager.getMainString("ValidErr_ItemNotOneItem"), args);
				UserAction.appendValidationError(messages, title, formatString, this.getName(), this.getDetail(),
						errorText);
			}
			else
			{
				// Continue if item exists and is table.
				TableAction tableAction = (TableAction)item;

				// The value count must equal the table's field count; only then are the formulas
				// parsed and fieldResults filled.
				if (this.fieldValues.size() != tableAction.dataSet.fields.size())
				{
					UserAction.appendValidationError(messages, title, formatString, this.getName(), this.getDetail(),
							LanguageManager.getMainString("ValidErr_ValueCountNotFieldCount"));
				}
				else
				{
					for (int i = 0; i < this.fieldValues.size(); i++)
					{
						if (StringUtils.isEmpty(this.fieldValues.get(i)))
						{
							// If value is blank, parse as empty literal.
							String emptyString = "\"\"";
							// The blank case parses a two-quote empty literal and skips the string
							// type check, so the field ends up written as all spaces.
							int resultCode = Formula.parseInternal(
									appDef, emptyString, null, parsedResult, line, column);
							if (resultCode != 0)
							{
								UserAction.appendFormulaError(messages, title, formatString, this.getName(), this.getDetail(),
										LanguageManager.getMainString("FormulaField"),
										resultCode, this.fieldValues.get(i), line.count, column.count);
							}
							else
							{
								this.fieldResults.add(parsedResult.ref);
							}
						}
						else
						{
							// Field has value, parse it.
							int resultCode = Formula.parseInternal(
									appDef, this.fieldValues.get(i), null, parsedResult, line, column);
							// fieldResults gains one entry for each value that parses cleanly as a
							// string formula, in field order; a value that fails is reported and
							// not added.
							if (resultCode != 0)
							{
								UserAction.appendFormulaError(messages, title, formatString, this.getName(), this.getDetail(),
										LanguageManager.getMainString("FormulaField"),
										resultCode, this.fieldValues.get(i), line.count, column.count);
							}
							// Type 1 is the string type.
							else if (parsedResult.ref.getType() != 1)
							{
								String[] args =
								{
										LanguageManager.getMainString("FormulaField"),
										LanguageManager.getMainString("TypeString")
								};
								String errorText = StringUtils.formatPlaceholders(
										LanguageManager.getMainString("ValidErr_FormulaResWrongType"),
										args);
								UserAction.appendValidationError(messages, title, formatString, this.getName(), this.getDetail(),
										errorText);
							}
							else
							{
								// If validated, store result.
								this.fieldResults.add(parsedResult.ref);
							}
						}
					}
				}
			}
		}

		// Validate target status char.
		UserAction.validateStatusChar(appDef, messages, title, formatString, this.getName(), this.getDetail(),
				this.targetStatus, LanguageManager.getMainString("FormulaTargetStatusCharacter"),
				this.statusFormula, false);
		// The next connector is always checked, with "" passed for a connector that was never
		// given.
		UserAction.validateItemRef(appDef, messages, title, formatString, this.getName(), this.getDetail(),
				this.getNextValue(), LanguageManager.getMainString("NextItem_Next"), level);
		return messages.toString();
	}
}
