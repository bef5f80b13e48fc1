/*
 * Sends a set of evaluated name and value pairs to the server as a table update and routes the
 * flow by the reply. parseParams reads the metric flag and the next, insert, update and error
 * connectors; each parseMoreParams call adds one criterion from its "t" and "s" values;
 * getValidationMessages checks the connectors and criteria and compiles each criterion's formula
 * into its evaluator. execute checks that communication is enabled, evaluates the criteria into
 * pairs, asks a secure user for an electronic signature, calls commClient.updateTableRows and
 * picks the connector from the outcome code. Communication, server and exception failures go
 * through handleError, which prefers the error connector over showing an error.
 */
package app.flow;

import android.util.Log;

import app.core2.ActionType;
import flow.UserAction;
import app.definition.Pair2;
import app.drawing.PairIterator;
import app.language.LanguageManager;
import app.license.ResultCode;
import app.license.StatusMessages;
import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;
import formula.Formula;
import session.ClientSession;
import session.ErrorCode;
import util.IntBox;
import util.RefHolder;
import util.SessionHolder;
import util.Stopwatch;
import util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Sends the evaluated criteria to the server as a table update and continues
 * with the connector that matches the outcome code returned by the server.
 */
public final class UpdateServerTable extends AppElement
{
    /**
     * Each successful parseMoreParams call adds one entry here. The list order sets the order of
     * the pairs sent and the 1-based position shown in evaluation errors.
     */
    private ArrayList<ParamValue> criteria = new ArrayList<>();
    private Pair2 nextConnector;
    private Pair2 onUpdateConnector;
    private Pair2 onInsertConnector;
    private Pair2 onErrorConnector;
    
    public UpdateServerTable(String id, String detail)
    {
        super(id, detail);
    }
    
    @Override
    public String getName(){
        return "UpdateServerTable";
    }
    
    @Override
    public String getParamSummary() {
        return "";
    }

    private String getErrorNext() {
        return this.onErrorConnector == null ? "" : this.onErrorConnector.label;
    }

    private String getInsertNext() {
        return this.onInsertConnector == null ? "" : this.onInsertConnector.label;
    }

    private String getNext() {
        return this.nextConnector == null ? "" : this.nextConnector.label;
    }

    private String getUpdateNext() {
        return this.onUpdateConnector == null ? "" : this.onUpdateConnector.label;
    }
    
    /**
     * Fills params in criteria order, keyed by each criterion's value field. ix is the 1-based
     * position named in the error; e.g. if the third formula fails the message names 3, and
     * evaluation stops there with false.
     */
    private boolean evaluateCriteria(ClientSession session, ArrayList<AbstractMap.SimpleEntry<String, String>> params){
        SessionHolder pval = new SessionHolder();
        int ix = 1;
        for(ParamValue pv : criteria){
            if(pv.evaluator != null){
                if(pv.evaluator.evaluateWithResult(session, pval) != 0){
                    session.showError(StringUtils.formatPlaceholders(LanguageManager.getMainString("EvalFormulaErrSpec"),
                            LanguageManager.getMainString("FormulaSubstitution"), String.format("%d", ix)));
                    return false;
                }
                // A null result session still adds a pair, with an empty value.
                if(pval.session == null){
                    params.add(new AbstractMap.SimpleEntry(pv.value, ""));
                }else{
                    // result type: 1 = text, 2 = number, 3 = date/time
                    switch(pval.session.type)
                    {
                    case 2:
                        // Numbers go through Double.toString, so a result of 5 is sent as "5.0".
                        params.add(new AbstractMap.SimpleEntry(pv.value, Double.toString(pval.session.number)));
                        break;
                    case 1:
                        params.add(new AbstractMap.SimpleEntry(pv.value, pval.session.text));
                        break;
                    case 3:
                        // Dates are sent as 14 digits, year through seconds, using the US locale
                        // so the digits do not depend on the device locale.
                        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US); 
                        params.add(new AbstractMap.SimpleEntry(pv.value, f.format(pval.session.date)));
                        break;
                    // Other result types add no pair at all, so params can end up shorter than
                    // criteria.
                    default:
                        break;
                    }
                }
            }else{
                // A criterion without an evaluator, because its formula was empty or did not
                // compile, sends an empty value.
                params.add(new AbstractMap.SimpleEntry(pv.value, ""));
            }
            ix++;
        }
        return true;
    }
    
    /**
     * Routes to the error connector when it has a non-empty label, storing the code and message in
     * the app state and returning true so the flow continues; otherwise it shows the message and
     * returns false.
     */
    private boolean handleError(ClientSession session, double errnum, String message) {
        if(this.onErrorConnector != null && this.onErrorConnector.label.length() > 0){
            session.appState.setError(errnum, message);
            session.appState.status = this.onErrorConnector.label;
        }else{
            session.showError(message);
            return false;
        }
        
        return true;
    }

    @Override
    public boolean execute(ClientSession session, UserAction def) {
        
        boolean enableMetric = shouldLogMetric(def);
        
        Stopwatch sw = new Stopwatch(enableMetric);
        
        try{
            
            if (!session.isCommEnabled()) {
                // Code 2 marks communication being disabled.
                return handleError(session, 2.0D, LanguageManager.getMainString("CommNotEnabled"));
            }

            ArrayList<AbstractMap.SimpleEntry<String, String>> paramList = new ArrayList<>(criteria.size());
            if (!evaluateCriteria(session, paramList)) {
                // evaluateCriteria has already shown its error, so this returns false without
                // trying the error connector.
                return false;
            }
            
            // A signature is asked only for a secure current user; a refusal sets
            // AuthenticationFailed and follows the error label, even when that label is empty.
            if (session.isCurrentUserSecure() && !session.requestElectronicSignature()) {
                session.appState.setError(ErrorCode.AuthenticationFailed, 
                        LanguageManager.getMainString("AuthenticationCanceledError"));
                session.appState.status = getErrorNext();
                return true;
            }

            String qualifiedId = getQualifiedId(session, def);

            StringBuilder result = new StringBuilder();
            ArrayList<String> msg = new ArrayList<>();
            // result and msg are filled by the call: result carries the outcome code and msg any
            // messages from the server.
            ResultCode code = session.commClient.updateTableRows(session.host, session.user, session.password, session.device, qualifiedId, paramList, result, msg);
            if (ResultCode.OK == code) {
                // "0" follows the next connector, "1" the insert connector and "2" the update
                // connector.
                if (result.toString().equals("0")) {
                    session.appState.status = getNext();
                    return true;
                }
                if (result.toString().equals("1")) {
                    session.appState.status = getInsertNext();
                    return true;
                }
                if (result.toString().equals("2")) {
                    session.appState.status = getUpdateNext();
                    return true;
                }
                // Code 151 marks an unknown outcome, 152 below a failed call and 150 a thrown
                // exception.
                return handleError(session, 151.0D, String.format(Locale.US, "Unrecognized outcome code returned from server: %s", new Object[]{result.toString()}));
            }
            
            // Uses the first server message if there is one, otherwise the standard text for the
            // result code.
            return handleError(session, 152.0D, msg.size() > 0 ? msg.get(0) : StatusMessages.getCommMessage(code));
        }catch(Exception e){
            return handleError(session, 150.0D, e.getMessage());
        }finally{
            
            if( enableMetric ){
                
                long elapsedTime = sw.elapsedMillis();
                Log.d("UpdateServerTable", "Exec time is " + elapsedTime);
                // Input and output sizes are not measured here and are always logged as 0.
                long inputS = 0, outputS = 0;      
                MetricsLoggerHelper.writeAppItemMetricsRecordToFile( ActionType.UpdateServerTable, getId(), String.valueOf(inputS), String.valueOf(outputS), String.valueOf(elapsedTime), null );
            }
        }
    }

    @Override
    public boolean parseParams(ClientSession session, ArrayList<String> paramList) {
        
        PairIterator pi = new PairIterator(paramList, ':');
        
        while(pi.next()){
            
            if(pi.keyEquals("met")) {
                metricEnabled = UserAction.parseYesNo(pi.getValue(), true);
            }else if(pi.keyEquals("next")){
                this.nextConnector = AppElement.parseConnector(pi.getValue(), "NextConnector");
            }else if(pi.keyEquals("insnext")){
                this.onInsertConnector = AppElement.parseConnector(pi.getValue(), "OnInsertConnector");
            } else if (pi.keyEquals("upnext")) {
                this.onUpdateConnector = AppElement.parseConnector(pi.getValue(), "OnUpdateConnector");
            } else if (pi.keyEquals("errnext")) {
                this.onErrorConnector = AppElement.parseConnector(pi.getValue(), "OnErrorConnector");
            }
        }
        return true;
    }

    @Override
    public boolean parseMoreParams(ClientSession session, ArrayList<String> paramList) {
        PairIterator pi = new PairIterator(paramList, ':');
        String t = null, s = null;
        while (pi.next()) {
            if (pi.keyEquals("t")){
                t = UserAction.unquote(pi.getValue());
            } else if (pi.keyEquals("s")) {
                s = UserAction.unquote(pi.getValue());
            }
        }
        // Both "t" and "s" must be present, otherwise nothing is added and the call returns false;
        // a repeated key overwrites the earlier value.
        if (t != null && s != null)
        {
           this.criteria.add(new ParamValue(t, s));
           return true;
        }
        return false;
    }

    @Override
    public String getValidationMessages(UserAction def, String appId, String appTitle, int level) {
        StringBuilder sb = new StringBuilder();
        
        UserAction.validateItemRef(def, sb, appId, appTitle, this.getName(), this.getDetail(), this.getNext(), LanguageManager.getMainString("NextItem_Next"), level);
        UserAction.validateItemRef(def, sb, appId, appTitle, this.getName(), this.getDetail(), this.getUpdateNext(), LanguageManager.getMainString("NextItem_Updated"), level);
        UserAction.validateItemRef(def, sb, appId, appTitle, this.getName(), this.getDetail(), this.getInsertNext(), LanguageManager.getMainString("NextItem_Inserted"), level);
        UserAction.validateItemRef(def, sb, appId, appTitle, this.getName(), this.getDetail(), this.getErrorNext(), LanguageManager.getMainString("NextItem_Err"), level);
        // At least one criterion is required.
        if (criteria.size() == 0)
        {
            UserAction.appendValidationError(sb, appId, appTitle, this.getName(), this.getDetail(), LanguageManager.getMainString("NoCriteriaDefined"));
        }
        
        // ps is the 1-based criterion position used in the missing-name message.
        int ps = 1;
        RefHolder paramFormula = null;

        for(ParamValue pv : criteria){
            // check for missing name
            if(pv.value.length() == 0){
                UserAction.appendValidationError(sb, appId, appTitle, this.getName(), this.getDetail(), StringUtils.formatWithString(LanguageManager.getMainString("ValidErr_ColumnWithoutName"), String.format(Locale.US,"%d", ps)));
            }
            // validate the substitution formula
            if(!StringUtils.isEmpty(pv.name)){
                // A fresh holder for each criterion, so each one keeps its own evaluator.
                paramFormula = new RefHolder();
                IntBox errpos = new IntBox();
                IntBox errlen = new IntBox();
                int parseResult = Formula.parseInternal(def, pv.name, null, paramFormula, errpos, errlen);
                if(parseResult != 0){
                    UserAction.appendFormulaError(sb, appId, appTitle, this.getName(), this.getDetail(), LanguageManager.getMainString("FormulaSubstitution"), parseResult, pv.name, errpos.count, errlen.count);
                }else{
                    // The evaluator is set only here, after a clean parse, so execute sends empty
                    // values unless validation ran first.
                    pv.evaluator = paramFormula.ref;
                }
            }
            ps++;
        }
        return sb.toString();
    }
}
