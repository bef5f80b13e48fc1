/*
 * Reports a notification id, a configured status and the current time through commClient. The flow
 * then continues on the next or error connector depending on the result. parseParams reads "mid"
 * (the id formula), "st" (the status), "next" and "errnext". getValidationMessages parses the id
 * formula and keeps the parsed Formula in notificationIdEvaluator. execute evaluates that Formula,
 * sends the mark, and on a connection failure or timeout stores a transaction record. The record
 * has a '|'-delimited header and a body split by the protocol delimiter.
 */
package app.flow;

import java.util.ArrayList;
import java.util.Locale;

import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import app.license.Protocol;
import app.license.ResultCode;
import session.ClientSession;
import session.ErrorCode;
import formula.Formula;
import util.DateUtils;
import util.IntBox;
import util.RefHolder;
import util.ServiceRegistry;
import util.SessionHolder;
import util.StringUtils;

/**
 * Sends the notification id, status and a timestamp through commClient. When the connection fails or times
 * out, the notification is written as a record for later delivery; any other failure routes to the
 * error connector.
 */
public class MarkNotificationItem extends AppElement {

    //=========================================================================

    private Formula notificationIdEvaluator;
    private Pair2 nextConnector;
    private Pair2 errorConnector;
    /**
     * Parameter keys are lowercased before they are compared with these fields, so the field
     * values have to stay lowercase.
     */
    private String notificationIdKey = "mid";
    private String statusKey = "st";
    private String notificationIdFormula = "";
    /**
     * The status value is stored exactly as given, without the unquote step applied to the id
     * formula.
     */
    private String status = "";


    //=========================================================================

    public MarkNotificationItem(String id, String detail) {
        super(id, detail);
    }

    //=========================================================================

    private String buildHeader(ClientSession session) {
        char delimiter = '|';
        // Each header field is NAME:value followed by '|', and TYPE is always M. With id "A1",
        // environment "E", version "V" and product "P", the header is
        // "TYPE:M|SITM:A1|SENV:E|SVER:V|SPRO:P|".
        String messageTag = String.format("%s%c%c%c", "TYPE", ':', 'M', delimiter);
        messageTag += String.format("%s%c%s%c", "SITM", ':', getId(), delimiter);
        messageTag += String.format("%s%c%s%c", "SENV", ':', session.environment, delimiter);
        messageTag += String.format("%s%c%s%c", "SVER", ':', session.version, delimiter);
        messageTag += String.format("%s%c%s%c", "SPRO", ':', session.product, delimiter);
        return messageTag;
    }

    private String joinFields(String notificationId, String status, String timestamp) {
        // The body uses the protocol's delimiter rather than '|', and all three fields, the last
        // one included, are followed by it.
        char delimiter = Protocol.delimiterChar();
        return notificationId + delimiter + status + delimiter + timestamp + delimiter;
    }

    private String evaluateNotificationId(ClientSession session, UserAction def, Formula evaluator) throws Exception {
        SessionHolder valueHolder = new SessionHolder();
        // A nonzero result is a failed evaluation. The error is reported here, then an Exception
        // with no message is thrown so that execute stops.
        if (evaluator.evaluateWithResult(session, valueHolder) != 0)
        {
            session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"),
                    LanguageManager.getString(0, "FormulaRecipients")));

            throw new Exception();
        }
        return valueHolder.session.text;
    }

    private String getNextLabel() {
        return nextConnector == null ? "" : nextConnector.label;
    }

    private String getErrorLabel() {
        return errorConnector == null ? "" : errorConnector.label;
    }

    /**
     * notificationIdEvaluator is assigned only in getValidationMessages, so validation must run before
     * execution.
     */
    @Override
    public boolean execute(ClientSession session, UserAction def) {
        String notificationId;
        try {
            notificationId = evaluateNotificationId(session, def, notificationIdEvaluator);
        } catch (Exception ex) {
            // The exception thrown after a failed evaluation has a null message. Skipping it means
            // that failure is reported only once, inside evaluateNotificationId.
            if (ex.getMessage() != null) {
                session.reportError(ex.getMessage());
            }
            return false;
        }
        ArrayList<String> args = new ArrayList<>();
        // The same 14-digit timestamp, such as 20240101093000 in this pattern, is both sent and
        // written into a queued record.
        String notificationTimestamp = DateUtils.formatDate(DateUtils.today(), "yyyyMMddHHmmss");
        try {
            // args is passed to markNotification, and on an unexpected result its first entry,
            // when present, becomes the error message.
            ResultCode result = session.commClient.markNotification(notificationId, status, notificationTimestamp, args);

            if (result == ResultCode.OK) {
                session.appState.status = getNextLabel();
            }
            else if (result == ResultCode.CannotConnect || result == ResultCode.CommTimeOut) {
                // offline: queue the notification record for later delivery
                String header = buildHeader(session);
                String body = joinFields(notificationId, status, notificationTimestamp);
                // If the record cannot be stored, the failure is logged, execute returns false and
                // the status stays unchanged.
                if (!session.addTransRecordText(0, header, body, null)) {
                    ServiceRegistry.logger.logError(1, "Mark Notification record was not added.", null);
                    return false;
                }
                // A queued record counts as success, so the flow takes the "next" connector just
                // as it does after ResultCode.OK.
                session.appState.status = getNextLabel();
            } else {
                // Every other result code sets MarkNotificationFailed and routes to the error
                // label, yet execute still returns true.
                session.appState.setError(ErrorCode.MarkNotificationFailed, args.size() > 0 ? args.get(0) : result.getDescription());
                session.appState.status = getErrorLabel();
            }
            return true;

        } catch (Exception ex) {
            // An exception from the comm call or from storing the record is reported, and execute
            // returns false with no status change.
            session.reportError(ex.getMessage());
            return false;
        }

    }

    //=========================================================================

    @Override
    public String getName() {
        return "MarkNotification";
    }

    @Override
    protected String getParamSummary() {
        return "MarkNotification Notification Id: " + notificationIdFormula +"; Status: "+ status;
    }

    //=========================================================================


    public boolean parseParams(ClientSession session, ArrayList<String> params) {
        try {
            for (int i = 0; i < params.size(); i++) {
                String param = params.get(i);

                int colonPos = param.indexOf(':');
                if (colonPos < 1 || colonPos == param.length() - 1) {
                    continue; // malformed parameter, skip it
                }
                String key = param.substring(0, colonPos).toLowerCase(Locale.US);
                String value = param.substring(colonPos + 1);

                if (key.equals(notificationIdKey)) {
                    notificationIdFormula = UserAction.unquote(value);
                }
                else if (key.equals(statusKey)) {
                    status = value;
                }
                else if (key.equals("next")) {
                    nextConnector = parseConnector(value, "NextConnector");
                }
                else if (key.equals("errnext")) {
                    errorConnector = parseConnector(value, "OnErrorConnector");
                }
            }

        } catch (Exception ex) {
            session.reportError(ex.getMessage());
            String[] args = {getName(), getId()};
            session.reportError(StringUtils.formatPlaceholders(LanguageManager.getString(0, "LoadingItem2Param"), args));
            return false;
        }
        return true;
    }


    public boolean parseMoreParams(ClientSession session, ArrayList<String> params) {
        // No follow-up parameter lines are accepted for this step.
        return false;
    }

    //=========================================================================

    @Override
    public String getValidationMessages(UserAction app, String prefix, String suffix, int level) {
        StringBuilder sb = new StringBuilder();
        RefHolder rh = new RefHolder();
        IntBox errorStart = new IntBox();
        IntBox errorLength = new IntBox();

        // With no id formula, only the missing-recipient message is added, and
        // notificationIdEvaluator keeps whatever it held before.
        if (StringUtils.isEmpty(notificationIdFormula))
        {
            UserAction.appendValidationError(sb, prefix, suffix, getName(), getDetail(),
                    LanguageManager.getMainString("ValidErr_RecipientNotDefined"));
        }
        else
        {
            // A parse failure appends only the FormulaRecipients label, without the position and
            // code details that appendFormulaError would include.
            if (Formula.parseInternal(app, notificationIdFormula, null, rh, errorStart, errorLength) != 0)
            {
                UserAction.appendValidationError(sb, prefix, suffix, getName(), getDetail(),
                        LanguageManager.getMainString("FormulaRecipients"));
            }
            else if (rh.ref.getType() != 1)
            {
                String[] args = { LanguageManager.getMainString("FormulaRecipients"), LanguageManager.getMainString("TypeString") };
                UserAction.appendValidationError(sb, prefix, suffix, getName(), getDetail(),
                        StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), args));
            }
            // The evaluator is assigned even after a parse or type error, taking whatever
            // parseInternal left in rh.ref.
            notificationIdEvaluator = rh.ref;
        }

        // Both connectors are checked. An unset connector passes an empty label to
        // validateItemRef.
        UserAction.validateItemRef(app, sb, prefix, suffix, getName(), getDetail(), getNextLabel(),
                LanguageManager.getMainString("NextItem_Next"), level);

        UserAction.validateItemRef(app, sb, prefix, suffix, getName(), getDetail(), getErrorLabel(),
                LanguageManager.getMainString("NextItem_Err"), level);

        return sb.toString();
    }
}
