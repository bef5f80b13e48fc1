/*
 * Flow element that closes a metrics activity and moves on to its next item. parseParams reads two
 * data formulas, a metric switch and the next connector. getValidationMessages compiles each
 * non-empty data formula into its holder and checks that it yields a string. execute, when the
 * inherited shouldLogMetric check passes, evaluates those holders and passes the texts to report.
 * It then clears the metrics action id, optionally traces, and sets session.appState.status to the
 * next label. Validation has to run before execute for the data values to be filled, since execute
 * never parses the formula text itself.
 */
package app.flow;

import app.cache.SessionTracer;
import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import app.core2.EventCategory;
import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;
import formula.Formula;
import java.util.ArrayList;
import session.ClientSession;
import util.IntBox;
import util.RefHolder;
import util.SessionHolder;
import util.StringUtils;

public class StopActivity extends AppElement
{

    public StopActivity(String id, String detail)
    {
        super(id, detail);
        // Holds the trace text that getParamSummary returns; execute empties it at the start of
        // every run.
        this.output = new StringBuilder();
    }

    @Override
    public String getName()
    {
        return "StopActivity";
    }

    /**
     * Empty string when no next connector was parsed.
     */
    public String getNext()
    {
        return this.nextConnector == null ? "" : this.nextConnector.label;
    }

    @Override
    protected String getParamSummary()
    {
        return this.output.toString();
    }

    @Override
    public boolean parseParams(ClientSession session, ArrayList<String> params)
    {
        // Any exception thrown while reading the parameters is reported to the session, followed
        // by a message naming this element and its id, and parsing ends with false.
        try
        {
            for (int i = 0; i < params.size(); i++)
            {
                String param = params.get(i);
                int pos = param.indexOf(':');
                // Entries with no colon, an empty name or an empty value are skipped; names match
                // ignoring case, and a later duplicate overwrites an earlier one.
                if (pos < 1 || pos == param.length() - 1)
                {
                    continue;
                }
                String paramName = param.substring(0, pos).toLowerCase();
                String paramValue = param.substring(pos + 1);
                if (paramName.equals("dt1"))
                {
                    this.data1 = UserAction.unquote(paramValue);
                }
                else if (paramName.equals("dt2"))
                {
                    this.data2 = UserAction.unquote(paramValue);
                }
                else if (paramName.equals("met"))
                {
                	// The result goes into the inherited metricEnabled field.
                	this.metricEnabled = UserAction.parseYesNo(paramValue, true);
                }
                else if (paramName.equals("next"))
                {
                    this.nextConnector = AppElement.parseConnector(paramValue, "NextConnector");
                }
            }
        }
        catch (Exception e)
        {
            session.addError(e.getMessage());
            String[] params2 =
            { getName(), getId() };
            session.addError(StringUtils.formatPlaceholders(LanguageManager.getString(0, "LoadingItem2Param"), params2));
            return false;
        }
        return true;
    }

    @Override
    public boolean parseMoreParams(ClientSession session, ArrayList<String> errors)
    {
        return true;
    }

    @Override
    public String getValidationMessages(UserAction app, String indent, String spacing, int level)
    {
        StringBuilder errors = new StringBuilder();
        IntBox errorStart = new IntBox(), errorLength = new IntBox();
        // An empty data1 leaves data1Formula untouched, which is null unless an earlier validation
        // set it, and execute then leaves data1Value null.
        if (!StringUtils.isEmpty(this.data1))
        {
            this.data1Formula = new RefHolder();
            int formulaError = Formula.parseInternal(app, this.data1, null, this.data1Formula, errorStart, errorLength);
            // Result code 1 is not reported as an error; the formula is taken from app.valueHolder
            // instead.
            if (formulaError == 1)
            {
                this.data1Formula.ref = app.valueHolder.ref;
            }
            else if (formulaError != 0)
            {
                String fieldDesc = LanguageManager.getMainString("FormulaStopActData1");
                UserAction.appendFormulaError(errors, indent, spacing, getName(), getDetail(), fieldDesc, formulaError, this.data1, errorStart.count, errorLength.count);
            }
            // The data formula has to evaluate to a string (type 1).
            else if (this.data1Formula.ref.getType() != 1)
            {
                String[] params =
                { LanguageManager.getMainString("FormulaStopActData1"), LanguageManager.getMainString("TypeString") };
                String errorMsg = StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), params);
                UserAction.appendValidationError(errors, indent, spacing, getName(), getDetail(), errorMsg);
            }
        }
        if (!StringUtils.isEmpty(this.data2))
        {
            this.data2Formula = new RefHolder();
            // Same handling as data1, using the data2 description in messages.
            int formulaError = Formula.parseInternal(app, this.data2, null, this.data2Formula, errorStart, errorLength);
            if (formulaError == 1)
            {
                this.data2Formula.ref = app.valueHolder.ref;
            }
            else if (formulaError != 0)
            {
                String fieldDesc = LanguageManager.getMainString("FormulaStopActData2");
                UserAction.appendFormulaError(errors, indent, spacing, getName(), getDetail(), fieldDesc, formulaError, this.data2, errorStart.count, errorLength.count);
            }
            else if (this.data2Formula.ref.getType() != 1)
            {
                String[] params =
                { LanguageManager.getMainString("FormulaStopActData2"), LanguageManager.getMainString("TypeString") };
                String errorMsg = StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), params);
                UserAction.appendValidationError(errors, indent, spacing, getName(), getDetail(), errorMsg);
            }
        }
        UserAction.validateItemRef(app, errors, indent, spacing, getName(), getDetail(), getNext(), LanguageManager.getMainString("NextItem_Next"), level);
        return errors.toString();
    }

    @Override
    public boolean execute(ClientSession session, UserAction app)
    {
    	// Without a metric no formula is evaluated and report is skipped, but the action id is
    	// still cleared and the status still set.
    	boolean shouldLogMetric = shouldLogMetric(app);
    	String data1Value = null;
        String data2Value = null;
        output.setLength(0);
        if (shouldLogMetric)
        {

            // One result holder serves both evaluations; each text is read right after its own
            // evaluation.
            SessionHolder result = new SessionHolder();
            Formula formula;
            if (this.data1Formula != null && (formula = this.data1Formula.ref) != null)
            {
                // A failed evaluation returns false before report, before the action id reset and
                // before the status update, so the status is left unchanged.
                if (formula.evaluateWithResult(session, result) != 0)
                {
                    session.addError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaStopActData1")));
                    return false;
                }
                data1Value = result.session.text;
            }

            if (this.data2Formula != null && (formula = this.data2Formula.ref) != null)
            {
                if (formula.evaluateWithResult(session, result) != 0)
                {
                    session.addError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaStopActData2")));
                    return false;
                }
                data2Value = result.session.text;
            }

            // Log the metric
            report(data1Value, data2Value);
        }

        // reset activity guid
        MetricsLoggerHelper.setActionId(null);

        // Trace the Activity guid
        if (session.logger.isCategoryActive(SessionTracer.TraceCategory.Application))
        {
            // The trace is written after the reset, with both data values, which are null when no
            // metric was logged.
            output.append( 
            		StringUtils.formatPlaceholders(
            				" Activity GUID: {0} data1: {1}, data2: {2}",
            				MetricsLoggerHelper.getActionId(), data1Value, data2Value));
        }

        // The status is set on every successful run, whether or not a metric was logged.
        session.appState.status = getNext();

        return true;
    }

    /**
     * Raw formula text for the first data value, set by parseParams and compiled during
     * validation.
     */
    protected String data1;
    /**
     * Null until validation compiles a non-empty data1; execute skips evaluation while it is null.
     */
    private RefHolder data1Formula;
    protected String data2;
    private RefHolder data2Formula;

    private Pair2 nextConnector;
    private StringBuilder output;

    /**
     * Writes one metrics record in the ELEMENT category with "StopActivity" as both names and the
     * two evaluated texts as data; being protected, a subclass can override it to change how the
     * metric is written.
     */
    protected void report(String data1, String data2)
    {
    	MetricsLoggerHelper.writeMetricsRecordToFile(EventCategory.ELEMENT, "StopActivity", "StopActivity", data1, data2, null);
    }
}
