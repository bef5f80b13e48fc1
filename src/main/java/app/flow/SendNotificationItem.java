/*
 * Sends a notification step of a user-defined flow. parseParams stores the raw recipient, subject,
 * body and parameter texts from configuration lines. getValidationMessages compiles those texts
 * into Formula fields, so it must run before execute, which reads only the compiled formulas.
 * execute evaluates them against the session, checks length limits and sends through
 * session.commClient. When the server cannot be reached it queues a transaction record instead,
 * and it picks the next step by writing a connector label into session.appState.status.
 */
package app.flow;

import android.util.Log;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;

import app.core2.ActionType;
import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import app.license.Protocol;
import app.license.ResultCode;
import formula.Formula;
import session.ClientSession;
import session.ErrorCode;
import util.IntBox;
import util.RefHolder;
import util.ServiceRegistry;
import util.SessionHolder;
import util.Stopwatch;
import util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Flow item whose configuration is loaded by parseParams, checked and compiled by
 * getValidationMessages, and then run by execute.
 */
public class SendNotificationItem extends AppElement {
	/**
	 * Raw formula text from the "to" line; it stays as text and is only turned into
	 * recipientsFormula during validation.
	 */
	private String recipients = "";
	private String subject = "";
	private String body = "";
	/**
	 * Null until getValidationMessages parses the matching text; execute dereferences them
	 * directly.
	 */
	private Formula recipientsFormula;
	private Formula subjectFormula;
	private Formula bodyFormula;
	private boolean highPriority = false;
    /**
     * Taken verbatim from the "app" line, without unquoting.
     */
    private String appId = "";
    /**
     * Filled from AppMain.controller during execute only when appId is non-empty, and then kept on
     * the instance for later runs and for getParamSummary.
     */
    private String appPromoLevel = "";
    private String appEnvironment = "";
    /**
     * Stays "INDIV" unless an "rt" line overrides it.
     */
    private String notifyType = "INDIV";

	/**
	 * Parameter name to unparsed value text, filled from "parms" lines.
	 */
	private HashMap <String, String> params;
	/**
	 * Compiled counterpart of params, rebuilt on every validation; execute iterates this map, not
	 * params.
	 */
	private HashMap<String, Formula> paramFormulas;

	private Pair2 nextConnector;
	private Pair2 errorConnector;

	public SendNotificationItem(String id, String detail)
	{
		super(id, detail);
		params = new HashMap<String, String>();
		paramFormulas = new HashMap<String, Formula>();
	}
	
		
	/**
	 * Renders an already evaluated parameter as formula source text, chosen by result type. The
	 * getString type is wrapped on both sides in the same character. The number type uses
	 * String.valueOf. The date type becomes a StrToDate call with its value and the yyyyMMdd
	 * pattern. Any other type appends nothing, so that parameter is sent with an empty value.
	 */
	private void appendValue(
			Map.Entry<String, Formula> entry, 
			StringBuffer paramData) throws Exception
	{
		
		switch (entry.getValue().getType())
		{
			case 1:
				paramData.append(Character.toString((char)34));
				paramData.append(entry.getValue().getString());
				paramData.append(Character.toString((char)34));
				break;
			case 2:
				paramData.append(String.valueOf(entry.getValue().getNumber()));
				break;
			case 3:
				// Locale.US keeps the formatted digits independent of the device locale, matching
				// the fixed pattern passed to StrToDate.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
				paramData.append("StrToDate(");
				paramData.append("\"");
				paramData.append(sdf.format(entry.getValue().getDate()));
				paramData.append("\"");
				paramData.append(",");
				paramData.append("\"");
				paramData.append("yyyyMMdd");
				paramData.append("\"");
				paramData.append(")");
				break;
			default:
				break;
		}
	}
	
	/**
	 * Builds the header of a queued transaction record as pipe-terminated TAG:value pairs. For
	 * item id "A1" it starts "TYPE:S|SITM:A1|", followed by the session environment, version and
	 * promo level; a null session value is written as the text "null".
	 */
	private String buildHeader(ClientSession session)
	{
		String header =
			String.format("%s%c%c%c",
					"TYPE", ':', 'S',  '|');
		
		header +=
			String.format("%s%c%s%c",
					"SITM", ':', getId(), '|');
		
		header +=
			String.format("%s%c%s%c",
					"SENV", ':', session.environment, '|');
		
		header +=
			String.format("%s%c%s%c",
					"SVER", ':', session.version, '|');
		
		header +=
			String.format("%s%c%s%c",
					"SPRO", ':', session.promoLevel, '|');
		
		return header;
	}

	/**
	 * Sums the lengths of the given texts for the metrics record only; each null argument counts
	 * as zero.
	 */
	private int parameterLength(
			String recipients,
			String notifyType,
			String subject,
			String body,
			String appId,
			String params) {

		int length = 0;
		length += recipients != null ? recipients.length() : 0;
		length += notifyType != null ? notifyType.length() : 0;
		length += subject != null ? subject.length() : 0;
		length += body != null ? body.length() : 0;
		length += appId != null ? appId.length() : 0;
		length += params != null ? params.length() : 0;
		return length;
	}

	/**
	 * Joins the evaluated texts and the item's own fields with the protocol delimiter in a fixed
	 * order. Every field, including the last, is followed by a delimiter. The queued record is
	 * replayed from this text, so the order must match what its reader expects.
	 */
	private String buildRecord(String recipients, String subject, String body, StringBuilder params)
	{
		char fieldDel = Protocol.delimiterChar();

		return
				recipients +
						fieldDel +
						subject + fieldDel +
						body + fieldDel +
						String.valueOf(highPriority) + fieldDel +
						appId + fieldDel +
						appPromoLevel + fieldDel +
						appEnvironment + fieldDel +
						notifyType + fieldDel +
						params + fieldDel;
	}

	/**
	 * Evaluates each compiled parameter and joins them as "key~" plus the quoted rendered value
	 * plus ";". A parameter "qty" therefore adds "qty~", its quoted text and a semicolon. HashMap
	 * iteration means the parameter order is not fixed.
	 */
	private StringBuilder buildParams(ClientSession session, UserAction appDef) throws Exception {
		StringBuffer paramData;

		StringBuilder params = new StringBuilder();
        for (Map.Entry<String, Formula> entry : paramFormulas.entrySet())
        {
            paramData = new StringBuffer();
            paramData.append(entry.getKey()).append('~');
            // The evaluation must succeed before appendValue reads the formula's result. On
            // failure the error names the parameter and this item's id, and the thrown exception
            // aborts the whole send.
            if (entry.getValue().evaluate(session) != 0)
            {
                String[] args = { entry.getKey(), getId() };
                session.showError(StringUtils.formatPlaceholders(LanguageManager.getString(0, "EvalParameterErr"), args));
                throw new Exception();
            }
            StringBuffer value = new StringBuffer();
            appendValue(entry, value);
            paramData.append(UserAction.quote(value.toString()));
            params.append(paramData.toString());
            params.append(';');
        }
        return params;
    }

    /**
     * A non-zero result from evaluateWithResult shows a localized error naming the formula and
     * throws, so execute stops. Otherwise the text is read from the session the holder was filled
     * with.
     */
    private String evalFormula(ClientSession session, UserAction appDef,  Formula formula, String formulaName) throws Exception {
        SessionHolder resultSessionName = new SessionHolder();
        if (formula.evaluateWithResult(session, resultSessionName) != 0)
        {
            session.showError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"),
                    LanguageManager.getString(0, formulaName)));
            throw new Exception();
        }
        return resultSessionName.session.text;
    }

    /**
     * An absent connector yields an empty label, which is what validation and status routing
     * receive.
     */
    private String getNextName() {
        return nextConnector==null ? "" : nextConnector.label;
    }

    private String getErrorName() {
        return errorConnector==null ? "" : errorConnector.label;
    }

	/**
	 * Returns false only when evaluation fails, a queued record cannot be stored, or the send
	 * throws. Every other outcome returns true with appState.status set to the next or the error
	 * label, so the flow continues down one of the two branches.
	 */
	@Override
	public boolean execute(ClientSession session, UserAction appDef) {
	    StringBuilder params = null;
        String recipients = null;
        String body = null;
        String subject = null;

        final boolean metricEnabled = shouldLogMetric(appDef);
        final Stopwatch stopwatch = new Stopwatch(metricEnabled);
        long exectime;
        long paramslength;
        final String TAG = "SendNotification";

        // The outer finally writes the metrics on every exit, including early returns. At that
        // point some of the texts can still be null, which parameterLength tolerates.
        try {
            try {
                recipients = evalFormula(session, appDef, recipientsFormula, "FormulaRecipients");
                subject = evalFormula(session, appDef, subjectFormula, "FormulaSubject");
                body = evalFormula(session, appDef, bodyFormula, "FormulaBody");
                params = buildParams(session, appDef);
            } catch (Exception e) {
                // The evaluation has already shown its error
                return false;
            }

            //
            // Message length validations
            //
            if (subject.length() > 64)
            {
                session.appState.setFormattedError(
                        ErrorCode.SendNotificationSubjectTooLong,
                        LanguageManager.getMainString("NotificationSubjectLengthExceeded"),
                        new String[] { Integer.toString(64)});
                session.appState.status = getErrorName();
                return true;
            }

            if (body.length() > 140)
            {
                session.appState.setFormattedError(
                        ErrorCode.SendNotificationMessageTooLong,
                        LanguageManager.getMainString("NotificationMessageLengthExceeded"),
                        new String[] { Integer.toString(140)});
                session.appState.status = getErrorName();
                return true;
            }

            // The 1000 limit is checked against the built text, so keys, "~", ";" and quoting all
            // count toward it.
            if (params.length() > 1000)
            {
                session.appState.setFormattedError(
                        ErrorCode.SendNotificationParametersTooLong,
                        LanguageManager.getMainString("NotificationParametersLengthExceeded"),
                        new String[] { Integer.toString(1000)});
                session.appState.status = getErrorName();
                return true;
            }

            try {
                ArrayList<String> errorOutput = new ArrayList<String>();

                // Promo level and environment are only taken from the controller when an app id is
                // configured; otherwise the previously held values are sent.
                if (!StringUtils.isEmpty(appId))
                {
                    appPromoLevel = AppMain.controller.promoLevel;
                    appEnvironment = AppMain.controller.environment;

                }

                // errorOutput gives the client a place to hand back a server message, which is
                // used below when the send fails.
                ResultCode resultCode = session.commClient.sendNotification(recipients, subject, body, highPriority, appId, appPromoLevel, appEnvironment, notifyType, params.toString(), errorOutput);

                if (resultCode == ResultCode.OK) {
                    session.appState.status = getNextName();
                    return true;
                }
                // Error occurred while communicating with server
                if (resultCode == ResultCode.CannotConnect || resultCode == ResultCode.CommTimeOut) {
                    String record = buildRecord(recipients, subject, body, params);

                    if (!session.addTransRecordText(0, buildHeader(session),
                            record, null)) {
                        ServiceRegistry.logger.logError(1,
                                "Send Notification record was not added.", null);
                        return false;
                    }

                    session.appState.status = getNextName();
                    return true;
                }

                // Any other result code routes to the error connector, using the first server
                // message if one was returned and the result code's description otherwise.
                session.appState.setError(
                        ErrorCode.SendNotificationFailed,
                        errorOutput.size() > 0 ? errorOutput.get(0) : resultCode.getDescription());
                session.appState.status = getErrorName();
                return true;

            } catch (Exception e) {
                session.showError(e.getMessage());
                return false;
            }
        } finally {
            // Only the lengths of the texts and the elapsed time are recorded, not their content.
            if (metricEnabled) {
                exectime = stopwatch.elapsedMillis();
                paramslength = parameterLength(recipients, notifyType, subject, body,  appId,
                        params != null ? params.toString() : null);
                Log.d(TAG, "Exec time is " + exectime);
                MetricsLoggerHelper.writeAppItemMetricsRecordToFile(
                        ActionType.SendNotification,
                        TAG,
                        String.valueOf(paramslength),
                        null,
                        String.valueOf(exectime),
                        null);
            }
        }

	}

	@Override
	public String getName() 
	{
		return "SendNotification";
	}
	
	/**
	 * Describes the configuration from the raw texts, not the evaluated values. The app promo
	 * level and environment reflect whatever the last execute stored.
	 */
	@Override
	protected String getParamSummary()
	{
		StringBuilder builder = new StringBuilder();
	    builder.append("SendNotification");
		builder.append(" To: ");
	    builder.append(recipients);
	    builder.append("; Type: ");
	    builder.append(notifyType);
	    builder.append("; High priority: ");
	    builder.append(Boolean.toString(highPriority));
	    builder.append("; Subject: ");
	    builder.append(subject);
        builder.append("; App Promo Level: ");
        builder.append(appPromoLevel);
        builder.append("; App Environment: ");
        builder.append(appEnvironment);
        builder.append("; App Id: ");
        builder.append(appId);
		builder.append("; Params: ");
		for (Map.Entry<String, String> entry : params.entrySet())
		{
			builder.append(entry.getKey());
			builder.append(": ");
			builder.append(entry.getValue());
			builder.append("; ");
		}
		
		return builder.toString();
	}

	/**
	 * Reads "name:value" lines. The name is matched case-insensitively and everything after the
	 * first colon is the value. Unknown names are ignored, and a repeated name overwrites the
	 * earlier value, except "parms", whose entries accumulate.
	 */
	@Override
	public boolean parseParams(ClientSession session,
			ArrayList<String> paramlines) {
		try
		{
			String[] parts;
			String line;
			String name;
			String value;
			int endpos;
				
			for (int i = 0; i < paramlines.size(); i++)
			{
				line = paramlines.get(i); 
				endpos = line.indexOf(':');
				// indexOf returns -1 without a colon and 0 when the colon comes first, so both
				// fall under endpos < 1. A colon at the end leaves an empty value and is skipped
				// too.
				if (endpos < 1 || endpos == (line.length()-1))
				{
					// Line does not contain parameter name and/or value
					continue;
				}
				
				name = line.substring(0, endpos).toLowerCase(Locale.US);
				value = line.substring(endpos+1);
				
				if (name.equals("to"))
				{
					recipients = UserAction.unquote(value);
				}
				else if (name.equals("subj"))
				{
					subject = UserAction.unquote(value);
				}
				else if (name.equals("body"))
				{
					body = UserAction.unquote(value);
				}
				else if (name.equals("app"))
				{
					appId = value;
				}
				else if (name.equals("rt"))
				{
					notifyType = value;
				}
				else if (name.equals("hp"))
				{
					highPriority = UserAction.parseYesNo(value, false);
				}
				else if (name.equals("next"))
				{
					nextConnector = AppElement.parseConnector(value, "NextConnector");
				}
				else if (name.equals("errnext"))
				{
					errorConnector = AppElement.parseConnector(value, "OnErrorConnector");
				}
				else if (name.equals("met"))
				{
					metricEnabled = UserAction.parseYesNo(value, true);
				}
				else if (name.equals("parms"))
				{
					// parms: xxx~value;yyy~value;
					parts = StringUtils.split(value, ';');
					for (int j = 0; j < parts.length; j++)
					{
						endpos = parts[j].indexOf('~');
						if (endpos <= 0)
							continue;
						params.put(parts[j].substring(0, endpos), 
								UserAction.unquote(parts[j].substring(endpos+1)));
					}
				}

			}
			
			return true;
		}
		catch (Exception ex)
		{
			// Shows the exception's own message first, then a localized line naming this item type
			// and id.
			session.showError(ex.getMessage());
			String[] parts = { getName(), getId() }; 
			session.showError(StringUtils.formatPlaceholders(LanguageManager.getString(0, "LoadingItem2Param"), parts));
			return false;
		}
	}

	@Override
	public boolean parseMoreParams(ClientSession session,
			ArrayList<String> paramlines) 
	{
		return false;
	}

	/**
	 * Compiles the recipients, subject and body texts into formulas and the parameter texts into
	 * paramFormulas, appending one message per problem. Each of the three must be non-empty, parse
	 * with result 0 and have type 1, which is reported under the TypeString label. The formula
	 * field is assigned from rh.ref even when one of those checks added an error.
	 */
	@Override
	public String getValidationMessages(UserAction appDef, String p, String t, int level) 
	{
		StringBuilder sbl = new StringBuilder();
		RefHolder rh = new RefHolder();
		IntBox errStartInd = new IntBox();
		IntBox errEndInd = new IntBox();
		int parseFormulaResult;
		
		// Validate recipients
		if (StringUtils.isEmpty(recipients))
		{
			UserAction.appendValidationError(sbl, p, t, getName(), getDetail(),
					LanguageManager.getMainString("ValidErr_RecipientNotDefined"));
		}
		else
		{
			parseFormulaResult = Formula.parseInternal(appDef, recipients, null, rh, errStartInd, errEndInd);
			if (parseFormulaResult != 0)
			{
				UserAction.appendValidationError(sbl, p, t, getName(), getDetail(),
					LanguageManager.getMainString("FormulaRecipients"));
						
			}
			else if (rh.ref.getType() != 1)
			{
				String[] parts = { LanguageManager.getMainString("FormulaRecipients"), LanguageManager.getMainString("TypeString")}; 
				UserAction.appendValidationError(sbl, p, t, getName(), getDetail(),
						StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), parts));
								
			}
			this.recipientsFormula = rh.ref;
		}
		
		if (StringUtils.isEmpty(subject))
		{
			UserAction.appendValidationError(sbl, p, t, getName(), getDetail(),
				// Subject cannot be empty.
				LanguageManager.getMainString("ValidErr_SubjectNotDefined"));
		}
		else
		{
			parseFormulaResult = Formula.parseInternal(appDef, subject, null, rh, errStartInd, errEndInd);
			if (parseFormulaResult != 0)
			{
				UserAction.appendValidationError(sbl, p, t, getName(), getDetail(),
						LanguageManager.getMainString("FormulaSubject"));
			}
			else if (rh.ref.getType() != 1)
			{
				String[] parts = { LanguageManager.getMainString("FormulaSubject"), LanguageManager.getMainString("TypeString")}; 
				UserAction.appendValidationError(sbl, p, t, getName(), getDetail(),
						StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), parts));
			}
			this.subjectFormula = rh.ref;
		}
		
		if (StringUtils.isEmpty(body))
		{
			UserAction.appendValidationError(sbl, p, t, getName(), getDetail(),
				// Message cannot be empty.
				LanguageManager.getMainString("ValidErr_BodyNotDefined"));
		}
		else
		{
			parseFormulaResult = Formula.parseInternal(appDef, body, null, rh, errStartInd, errEndInd);
			if (parseFormulaResult != 0)
			{
				UserAction.appendValidationError(sbl, p, t, getName(), getDetail(),
						LanguageManager.getMainString("FormulaBody"));
			}
			else if (rh.ref.getType() != 1)
			{
				String[] parts = { LanguageManager.getMainString("FormulaBody"), LanguageManager.getMainString("TypeString")}; 
				UserAction.appendValidationError(sbl, p, t, getName(), getDetail(),
						StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), parts));
			}
			this.bodyFormula = rh.ref;
		}

		// Parse result 0 gives a compiled formula, 1 means the text is a literal whose value the
		// parser left in appDef.valueHolder, and any other result is reported with the error's
		// start and end positions.
		int pfresult = 0;
		paramFormulas = new HashMap<String, Formula>();
		for (Map.Entry<String, String> entry : params.entrySet())
		{
			pfresult = Formula.parseInternal(appDef, entry.getValue(), null, rh, errStartInd, errEndInd);
			if (pfresult == 0)
			{
				paramFormulas.put(entry.getKey(), rh.ref);
			}
			else if (pfresult == 1)
			{
				// Literal value
				paramFormulas.put(entry.getKey(), appDef.valueHolder.ref);
			}
			else
			{
	            UserAction.appendValidationError(sbl, p, t, getName(), getDetail(),
	            		UserAction.formulaErrorMessage(pfresult, entry.getValue(), entry.getKey(),
	            		errStartInd.count, errEndInd.count));
			}
		}

		// Both connector labels are checked against the definition; a missing connector is checked
		// as an empty name.
		UserAction.validateItemRef(
			appDef,
			sbl, 
			p, 
			t,
			getName(),
			getDetail(),
			getNextName(),
			// (Next item) is invalid.
			LanguageManager.getMainString("NextItem_Next"),
			level);

		UserAction.validateItemRef(
			appDef,
			sbl, 
			p, 
			t, 
			getName(),
			getDetail(),
			getErrorName(),
			// (Error handler) is invalid.
			LanguageManager.getMainString("NextItem_Err"),
			level);
						 
		// An empty result means no problem was appended.
		return sbl.toString();
    }
}
