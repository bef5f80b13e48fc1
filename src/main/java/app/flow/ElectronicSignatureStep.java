/*
 * Prompts the user for an ID as an electronic signature. A non-empty, accepted entry is stored in
 * a session attribute and the flow goes to the next connector; otherwise it goes to the cancel
 * connector. parseParams fills the variable name, the prompt formula text, the connectors and the
 * metric flag from "key:value" strings. getValidationMessages checks these against the application
 * definition and also parses the prompt formula into promptEvaluator, which execute reads.
 * Validation therefore has to run before execute for a custom prompt to be shown. Elapsed time is
 * logged on every exit from execute when metrics are on.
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
import util.Stopwatch;
import util.StringUtils;

import java.util.ArrayList;
import session.ClientSession;

/**
 * An item which prompts the user for e-signature input.<br>
 */
public class ElectronicSignatureStep
extends AppElement
{
	/** Prompt line for debugging. */
	private String promptText;
	/** Normal (next) connector. */
	private Pair2 nextConnector;
	/** Cancelled connector. */
	private Pair2 cancelConnector;
	/** Name of variable ID fetching. */
	private String userIdVar;
	/** Formula giving prompt. */
	private String promptFormula;
	/** Parsed formula by same title. */
	private RefHolder promptEvaluator;

	/**
	 * The holder's ref stays null until validation parses a prompt formula, and execute tests that
	 * null to choose between the default prompt and the formula prompt.
	 */
	public ElectronicSignatureStep(String id, String detail)
	{
		super(id, detail);
		this.promptText = "";
		this.promptEvaluator = new RefHolder();
	}

	/**
	 * A connector that was never parsed yields the empty string, so status assignment and
	 * validation get "" rather than null.
	 */
	private String getCancelValue()
	{
		return (this.cancelConnector == null) ? "" : this.cancelConnector.label;
	}

	private String getNextValue()
	{
		return (this.nextConnector == null) ? "" : this.nextConnector.label;
	}

	@Override
	public boolean execute(ClientSession session, UserAction appDef)
	{
		boolean isMetricOn = shouldLogMetric(appDef);
		Stopwatch execTimer = new Stopwatch(isMetricOn);

		try
		{
			// Rebuilt from the template on each run, so the input text appended further down does
			// not pile up across runs; getParamSummary returns this text.
			this.promptText = "Executing {0};{1} [{2}];Prompt [{3}];";
			this.promptText = StringUtils.formatPlaceholders(
					this.promptText, this.getName(), "User Target ID", this.userIdVar, this.promptFormula);

			// The default prompt is replaced only when a parsed prompt formula exists and
			// evaluates with a zero result code.
			session.promptText = "Enter User ID:";
			if (this.promptEvaluator.ref != null)
			{
				// A nonzero code means evaluation failed: the step reports the error and returns
				// false before asking for input or changing the status.
				if (this.promptEvaluator.ref.evaluate(session) != 0)
				{
					session.reportError(StringUtils.formatWithString(
							LanguageManager.getString(0, "EvalFormulaErr"),
							LanguageManager.getString(0, "FormulaPrompt")));
					return false;
				}
				else
				{
					session.promptText = this.promptEvaluator.ref.getString();
				}
			}

			// Clearing inputValue first means a value left by an earlier step is not read back as
			// this signature if askInput does not set it.
			session.inputValue = "";
			session.askInput();

			this.promptText += StringUtils.formatWithString("Signature Input Variable [{0}]", session.inputValue);

			// Only an accepted and non-empty entry is stored under userIdVar and takes the next
			// connector; an accepted blank entry goes to the cancel connector, just like a refused
			// prompt.
			if (session.inputAccepted && !(StringUtils.isEmpty(session.inputValue)))
			{
				session.appState.attributes.put(this.userIdVar, session.inputValue);
				session.appState.status = this.getNextValue();
			}
			else
			{
				session.appState.status = this.getCancelValue();
			}
		}
		finally
		{
			// This runs on every exit, including the false return after a failed prompt
			// evaluation, so that path is timed too.
			if (isMetricOn)
			{
				long executionTime = execTimer.elapsedMillis();
				Log.d("ElectronicSignature", "Exec time is " + executionTime);
				MetricsLoggerHelper.writeAppItemMetricsRecordToFile(
						ActionType.ElectronicSignature,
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
		return "ElectronicSignature";
	}

	@Override
	public String getParamSummary()
	{
		return this.promptText;
	}

	@Override
	public boolean parseParams(ClientSession session, ArrayList<String> params)
	{
		// Keys are case-insensitive. Entries with no colon, a leading colon or nothing after the
		// colon are skipped: "LV:UserId" sets userIdVar to "UserId", while "p:" is ignored.
		// Unknown keys are ignored and the method returns true.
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
			if (key.equals("lv"))
			{
				this.userIdVar = value;
			}
			else if (key.equals("p"))
			{
				this.promptFormula = UserAction.unquote(value);
			}
			else if (key.equals("next"))
			{
				this.nextConnector = AppElement.parseConnector(value, "NextConnector");
			}
			else if (key.equals("cb"))
			{
				this.cancelConnector = AppElement.parseConnector(value, "CancelConnector");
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

		// The variable must exist. A VariableItem must be of the string type, and any other item
		// kind is reported with the VariableItem and ParameterItem kind names inserted into the
		// message.
		if (StringUtils.isEmpty(this.userIdVar))
		{
			UserAction.appendValidationError(messages, title, formatString, this.getName(), this.getDetail(),
					LanguageManager.getMainString("ValidErr_UserIDVarNotExist"));
		}
		else
		{
			AppElement item = appDef.items.findById(this.userIdVar);
			if (item == null)
			{
				UserAction.appendValidationError(messages, title, formatString, this.getName(), this.getDetail(),
						LanguageManager.getMainString("ValidErr_UserIDVarNotExist"));
			}
			else if (item instanceof VariableItem)
			{
				VariableItem varItem = (VariableItem)item;
				// Type 1 is the string type.
				if (varItem.dataType != 1)
				{
					UserAction.appendValidationError(messages, title, formatString, this.getName(), this.getDetail(),
							LanguageManager.getMainString("ValidErr_UserIDVarNotString"));
				}
			}
			else
			{
				String[] args =
				{
						VariableItem.kindName(), ParameterItem.kindName()
				};
				String errorText = StringUtils.formatPlaceholders(
						LanguageManager.getMainString("ValidErr_UserIDVarWrongItem"), args);
				UserAction.appendValidationError(messages, title, formatString, this.getName(), this.getDetail(),
						errorText);
			}
		}

		// A prompt formula that fails to parse is reported with the line and column from the
		// IntBoxes; one that parses but is not of type 1 is reported as a wrong result type.
		if (!StringUtils.isEmpty(this.promptFormula))
		{
			IntBox line = new IntBox();
			IntBox column = new IntBox();
			int resultCode = Formula.parseInternal(
					appDef, this.promptFormula, null, this.promptEvaluator, line, column);

			if (resultCode != 0)
			{
				UserAction.appendFormulaError(messages, title, formatString, this.getName(), this.getDetail(),
						LanguageManager.getMainString("FormulaPrompt"), resultCode, this.promptFormula, line.count, column.count);
			}
			else if (this.promptEvaluator.ref.getType() != 1)
			{
				String[] args =
				{
						LanguageManager.getMainString("FormulaPrompt"), LanguageManager.getMainString("TypeString")
				};
				String errorText = StringUtils.formatPlaceholders(
						LanguageManager.getMainString("ValidErr_FormulaResWrongType"), args);
				UserAction.appendValidationError(messages, title, formatString, this.getName(), this.getDetail(),
						errorText);
			}
		}

		// Both connector targets are checked, with "" passed for a connector that was never given.
		UserAction.validateItemRef(appDef, messages, title, formatString, this.getName(), this.getDetail(),
				this.getNextValue(), LanguageManager.getMainString("NextItem_Next"), level);
		UserAction.validateItemRef(appDef, messages, title, formatString, this.getName(), this.getDetail(),
				this.getCancelValue(), LanguageManager.getMainString("NextItem_Cancel"), level);
		return messages.toString();
	}
}
