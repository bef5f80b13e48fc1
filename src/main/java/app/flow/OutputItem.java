/*
 * Turns a set of field formulas into one fixed-width text record, adds a header of KEY:value|
 * pairs, and queues it with a transaction GUID on a queue chosen by name, sending queued records
 * at once when configured to. parseParams and parseFieldSpec fill the fields from configuration,
 * getValidationMessages parses the tracking-reference formula into refHolder and checks each field
 * formula, and execute evaluates everything and hands the record to the session. The flow then
 * continues at the next or error connector, whose label is written into session.appState.status.
 */
package app.flow;

import android.util.Log;

import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;

import java.util.ArrayList;

import app.core2.ActionType;
import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import formula.Formula;
import session.ClientSession;
import session.ErrorCode;
import session.QueueIds;
import util.IntBox;
import util.IntCounter;
import util.RefHolder;
import util.ServiceRegistry;
import util.SessionHolder;
import util.Stopwatch;
import util.StringUtils;

/**
 * The tracking-reference formula that execute evaluates is put into refHolder through
 * getValidationMessages, so validation has to run before the first execute.
 */
public final class OutputItem extends AppElement {

	public OutputItem(String id, String detail)
	{
		super(id, detail);
	}

	/**
	 * When true, execute skips the electronic-signature check for secure users.
	 */
	private boolean anonymous = false;

	/**
	 * Index into QueueIds.names, and 0 when no name matched; validation also compares it with 0.
	 */
	private int queueId;

	/**
	 * Tracking-reference formula text from the "tref" entry, parsed only in getValidationMessages.
	 */
	private String traceRef;

	/**
	 * Built during execute and returned by getParamSummary, so the summary stays empty until the
	 * item has run once.
	 */
	private String message = "";

	/**
	 * Sent as a HOST header pair only when non-empty.
	 */
	private String host = "";

	private boolean commitOnSuccess;

	private Pair2 nextConnector;

	private Pair2 errorConnector;

	/**
	 * Each entry holds a field length in code and its formula in text; list order is the order of
	 * the fields in the record body.
	 */
	private ArrayList<IntStringPair> fields = new ArrayList<IntStringPair>();

	private RefHolder refHolder = new RefHolder();

	@Override
	public boolean execute(ClientSession session, UserAction appDef)
	{
		final String tag = "Output";
		boolean isMetricsEnabled = shouldLogMetric(appDef);
		Stopwatch stopwatch = new Stopwatch(isMetricsEnabled);
		// Created before the try so the finally block can log the same GUID on every exit path.
		String transactionGUID = ServiceRegistry.logger.newGuid("N");
		try
        {

			boolean success = false;

			// Reset on each run so the summary does not grow across executions.
			message = StringUtils.formatWithString("Target Queue Id [{0}];", String.valueOf(queueId));

            SessionHolder traceRefHolder = new SessionHolder();

            // A non-zero result means the tracking reference could not be evaluated; on success
            // its text is read from traceRefHolder.session.text.
            int result = refHolder.ref.evaluateWithResult(session, traceRefHolder);

            if (result != 0)
            {

				session.showMessage(StringUtils.formatWithString(LanguageManager.getString(0,"EvalFormulaErr"), LanguageManager.getString(0,"FormulaTrackingReference")));

            }
            else
            {
                String trackingRef = traceRefHolder.session.text;

                // A non-anonymous item is refused when the current user is secure and does not give
                // the electronic signature.
                if (!anonymous
                        && session.isCurrentUserSecure()
                        && !session.requestElectronicSignature())
                {

                    // With an error connector the item returns true and routes the flow there;
                    // without one it shows the error and returns false, and status is left
                    // unchanged.
                    session.appState.setError(ErrorCode.AuthenticationFailed, LanguageManager.getMainString("AuthenticationCanceledError"));
                    if (errorConnector == null)
                    {
                        session.showMessage(session.appState.getErrorMessage());
                    }
                    else
                    {
                        session.appState.status = errorConnectorName();
                        success = true;
                    }

                }
                else
                {

                    try
                    {

                        // One holder is reused for every field; sb first collects the body and is
                        // later cleared and reused for the header.
                        RefHolder refHolder2 = new RefHolder();
                        StringBuffer sb = new StringBuffer();

                        for (int i = 0, count = fields.size(); i < count; i++)
                        {
                            IntStringPair spec = fields.get(i);

                            // Appends to the summary, e.g. "Target Queue Id [3]; Field Length
                            // [5];Field Value [X];" after the first field.
                            message = StringUtils.formatPlaceholders("{0} Field Length [{1}];Field Value [{2}];", message, String.valueOf(spec.code), spec.text);

                            // For item id "A1" and field index 2 the key is "A1+2"; the map lives
                            // in session state, so later runs of this item reuse the parsed
                            // formula instead of parsing spec.text again.
                            String cacheItemKey = getId() + "+" + String.valueOf(i);

                            // parsed field formulas are cached per item and field index
                            if (session.appState.handlers.containsKey(cacheItemKey))
                            { 
                                refHolder2.ref = session.appState.handlers.get(cacheItemKey);
                            }
                            else
                            {
                                Formula.parse(appDef, spec.text, null, refHolder2);
                                session.appState.handlers.put(cacheItemKey, refHolder2.ref);
                            }

                            // A failing field aborts the whole item: nothing is queued, status is
                            // not changed, and the field number shown is one-based.
                            if (refHolder2.ref.evaluate(session) != 0)
                            {
								String[] args = {LanguageManager.getString(0,"FormulaField"), String.valueOf(i + 1)};
								session.showMessage(StringUtils.formatPlaceholders(LanguageManager.getString(0,"EvalFormulaErrSpec"), args));
                                return false;
                            }

                            // each field is fitted to exactly its declared length
                            String fldvalue = StringUtils.padRight(refHolder2.ref.getString(), spec.code, ' ');
                            // With length 5, "ab" pads to "ab   ", while "  abcdefg" is too long,
                            // trims to "abcdefg" and is then cut to "abcde".
                            if (fldvalue.length() > spec.code)
                            {
                                fldvalue = StringUtils.trimSpaces(fldvalue);
                                if (fldvalue.length() > spec.code)
                                {
                                    fldvalue = fldvalue.substring(0, spec.code);
                                }
                            }
                            // Trimming can leave the value short, e.g. length 4 with "  ab  "
                            // trims to "ab" and is padded back to "ab  ".
                            if (fldvalue.length() < spec.code)
                            {
                                fldvalue = StringUtils.padRightSpaces(fldvalue, spec.code);
                            }
                            sb.append(fldvalue);
                        }

                        // Stored on the session before queuing so the record and the session share
                        // the GUID also logged with the metrics.
                        session.transactionGUID = transactionGUID;
                        String body = sb.toString();
                        // The body is already captured in a String, so the buffer can be cleared
                        // for the header.
                        sb.setLength(0);
                        // message header as KEY:value| pairs
                        sb.append(StringUtils.formatPlaceholders("{0}{1}{2}{3}", "TYPE", String.valueOf(':'), String.valueOf('O'), String.valueOf('|')));
						// Header pairs are written in a fixed order (TYPE, SN, SITM, SVER, SENV,
						// SPRO, TREF, then optional HOST), giving for example "TYPE:O|SN:123|...".
						sb.append(StringUtils.formatPlaceholders("{0}{1}{2}{3}", "SN", String.valueOf(':'), session.serialNumber, String.valueOf('|')));
						sb.append(StringUtils.formatPlaceholders("{0}{1}{2}{3}", "SITM", String.valueOf(':'), getId(), String.valueOf('|')));
						sb.append(StringUtils.formatPlaceholders("{0}{1}{2}{3}", "SVER", String.valueOf(':'), session.version, String.valueOf('|')));
						sb.append(StringUtils.formatPlaceholders("{0}{1}{2}{3}", "SENV", String.valueOf(':'), session.environment, String.valueOf('|')));
						sb.append(StringUtils.formatPlaceholders("{0}{1}{2}{3}", "SPRO", String.valueOf(':'), session.product, String.valueOf('|')));
						sb.append(StringUtils.formatPlaceholders("{0}{1}{2}{3}", "TREF", String.valueOf(':'), trackingRef, String.valueOf('|')));

                        if (!StringUtils.isEmpty(host))
                        {
							sb.append(StringUtils.formatPlaceholders("{0}{1}{2}{3}", "HOST", String.valueOf(':'), host, String.valueOf('|')));
                        }

                        // Header and body go to the session as separate texts, together with the
                        // queue index and GUID; the return value decides success.
                        success = session.addTransRecordText(queueId, sb.toString(), body, transactionGUID);

                        if (success)
                        {
                            if (commitOnSuccess)
                            {
                                // Records are sent only after this record was queued and only when
                                // commitOnSuccess is set.
                                session.sendRecords();
                            }
                        }

                    }
                    catch (Exception e)
                    {

						// The exception message is shown and the item reports failure, but the
						// flow still moves to the next connector below.
						session.showMessage(e.getMessage());
                        success = false;

                    }

                    // Set whether queuing succeeded or not, so the next connector is followed in
                    // both cases.
                    session.appState.status = nextConnectorName();

                }

                return success;

            }

            // Reached only when the tracking-reference formula failed to evaluate.
            return false;


		}finally {
			// The finally block runs on every return, including the early return from inside the
			// field loop.
			if(isMetricsEnabled) {
				long execTime = stopwatch.elapsedMillis();
				Log.d(tag, "Exec time is " + execTime + ". transactionGUID is " + transactionGUID);
				MetricsLoggerHelper.writeAppItemMetricsRecordToFile(ActionType.Output, UserAction.unquote(getDetail()), null, null, String.valueOf(execTime), transactionGUID);
			}
		}
	}

	@Override
	public String getName()
	{
		return "Output";
	}

	@Override
	public String getParamSummary()
	{
		return message;
	}

	@Override
	public boolean parseParams(ClientSession session, ArrayList<String> values)
	{
		boolean success = true;

		// Each entry is "name:value", split on ':' with quoting respected; entries with fewer than
		// two parts and unknown names are ignored, and the loop stops at the first entry that sets
		// success to false.
		queueId = 0;

		for (int i = 0, count = values.size(); i < count && success; i++)
		{
			try
			{
				ArrayList<String> pair = UserAction.splitQuoted(values.get(i), ':');

				if (pair.size() < 2)
				{
					continue;
				}

				String name = pair.get(0);
				String value = pair.get(1);

                if (name.equals("trid")) {
                    host = value;
                } else if (name.equals("si")) {
                    commitOnSuccess = UserAction.parseYesNo(value, true);
                } else if (name.equals("ofile")) {
                    // The queue name is matched exactly against QueueIds.names; if it matches
                    // names[2], queueId becomes 2, and an unknown name leaves 0, while an empty
                    // value is an error.
                    if (pair.get(1).length() > 0) {
                        queueId = 0;
                        try {
                            for (int j = 0; j < QueueIds.names.length; j++) {
                                if (value.equals(QueueIds.names[j])) {
                                    queueId = j;
                                    break;
                                }
                            }
                        } catch (Exception exYP) {
                            session.showMessage(LanguageManager.getString(0,"InvalidQueue"));
                            success = false;
                        }
                    } else {
                        session.showMessage(LanguageManager.getString(0,"InvalidQueue"));
                        success = false;
                    }
                } else if (name.equals("item")) {
                    // "item" may appear many times; each valid one appends a field, so
                    // configuration order fixes the layout.
                    if (!parseFieldSpec(session, value)) {
                        success = false;
                    }

                } else if (name.equals("next")) {
                    nextConnector = AppElement.parseConnector(value, "NextConnector");
                } else if (name.equals("errnext")) {
                    errorConnector = AppElement.parseConnector(value, "OnErrorConnector");
                } else if (name.equals("anon")) {
                    anonymous = UserAction.parseYesNo(value, false);
                } else if (name.equals("tref")) {
                    traceRef = UserAction.unquote(value);
                } else if (name.equals("met")) {
                    metricEnabled = UserAction.parseYesNo(value, true);
                }

            }
            catch (Exception e)
            {

				// Any exception while reading an entry ends parsing at once with two messages and
				// a false result.
				session.showMessage(e.getMessage());
                String[] args = {getName(), getId()};
				session.showMessage(StringUtils.formatPlaceholders(LanguageManager.getString(0,"LoadingItem2Param"), args));
                return false;
            }

        }

        return success;

    }

    /**
     * A field needs a positive length and a non-empty formula; otherwise nothing is added and
     * false is returned.
     */
    private boolean addField(int len, String fmla)
    {
        if (len <= 0)
        {
            return false;
        }

        if (StringUtils.isEmpty(fmla))
        {
            return false;
        }

		IntStringPair spec = new IntStringPair(len, fmla);
        fields.add(spec);

        return true;

    }

    /**
     * Parses a spec such as "L~10;F~\"X\"": parts split on ';', each part on '~'; "L" sets the
     * length, "F" the unquoted formula, and a later key overrides an earlier one. Without an "L"
     * part the length stays -1 and addField rejects it; a non-numeric length throws and is caught
     * below.
     */
    public boolean parseFieldSpec(ClientSession session, String spec)
    {
        boolean success = true;

        try
        {
            // This local list shadows the member named fields.
            ArrayList<String> fields = UserAction.splitQuoted(spec, ';');

            int len = -1;
            String fmla = "";

            for (int i = 0, count = fields.size(); i < count; i++)
            {
                ArrayList<String> pair = UserAction.splitQuoted(fields.get(i), '~');

                if (pair.size() == 2)
                {
                    if (pair.get(0).equals("L"))
                    {
                        len = Integer.parseInt(pair.get(1));
                    }
                    else if (pair.get(0).equals("F"))
                    {
                        fmla = UserAction.unquote(pair.get(1));
                    }
                }
            }

            success = addField(len, fmla);

        }
        catch (Exception e)
        {

			session.showMessage(e.getMessage());
            String[] args = {getName(), getId()};
			session.showMessage(StringUtils.formatPlaceholders(LanguageManager.getString(0,"LoadingItem2Param"), args));
            success = false;

        }

        return success;

    }

    @Override
    public String getValidationMessages(UserAction appDef, String errorPrefix, String errorSuffix, int level)
    {
        StringBuilder sb = new StringBuilder();

        IntCounter counter = new IntCounter();
        IntBox position = new IntBox();
        IntBox length = new IntBox();
        // Result 1 means the holder is taken from appDef.valueHolder.ref; any other non-zero
        // result is reported as a formula error with its position and length.
        int result = Formula.parseInternal(appDef, traceRef, null, this.refHolder, position, length);
        
        if (result == 1)
        {
            
            this.refHolder.ref = appDef.valueHolder.ref;
        
        }
        else if (result != 0)
        {

			UserAction.appendFormulaError(sb, errorPrefix, errorSuffix, getName(), getDetail(), LanguageManager.getMainString("FormulaTrackingReference"), result, traceRef, position.count, length.count);
        
        }

        // Flagged when commitOnSuccess is set together with any queue index other than 0.
        if (commitOnSuccess && queueId != 0)
        {

			UserAction.appendValidationError(sb, errorPrefix, errorSuffix, getName(), getDetail(), LanguageManager.getMainString("ValidErr_CantSendFromTemp"));

        }

        UserAction.validateItemRef(appDef, sb, errorPrefix, errorSuffix, getName(), getDetail(), nextConnectorName(), LanguageManager.getMainString("NextItem_Next"), level);

        for (int i = 0, count = fields.size(); i < count; i++)
        {
            
			IntStringPair spec = fields.get(i);

            if (!StringUtils.isEmpty(spec.text))
            {

                // A field formula must parse with counter.counter equal to 1; any other count is
                // reported with the wrong-result-type message.
                result = Formula.parseWithCount(appDef, spec.text, null, counter, position, length);
                
                if (result != 0)
                {
                    UserAction.appendFormulaError(sb, errorPrefix, errorSuffix, getName(), getDetail(), LanguageManager.getMainString("FormulaOutputItem"), result, spec.text, position.count, length.count);
                }
                else if (counter.counter != 1)
                {
                    String[] args = {LanguageManager.getMainString("FormulaOutputItem"), LanguageManager.getMainString("TypeString")};
					UserAction.appendValidationError(sb, errorPrefix, errorSuffix, getName(), getDetail(), StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), args));
                }

            }
            else
            {
                UserAction.appendValidationError(sb, errorPrefix, errorSuffix, getName(), getDetail(), LanguageManager.getMainString("ValidErr_OutputItemNotDef"));
            }

        }

        return sb.toString();

    }

    /**
     * Extra parameters are accepted and ignored.
     */
    @Override
    public boolean parseMoreParams(ClientSession session, ArrayList<String> values)
    {
        return true;
    }

	/**
	 * An absent connector yields an empty label, which is what gets written into
	 * session.appState.status.
	 */
	private String nextConnectorName() {
		return nextConnector == null ? "" : nextConnector.label;
	}

	private String errorConnectorName() {
		return errorConnector == null ? "" : errorConnector.label;
	}
}
