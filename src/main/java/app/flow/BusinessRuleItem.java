/*
 * When run, this flow item takes each in/out parameter of the running UserAction that has a value,
 * evaluates it as a formula and stores the result in the session attributes under the parameter's
 * id. It then hands control to the action's current decision table, or asks for a redraw when
 * there is none. Its parse and validation hooks accept everything and report nothing, so ruleText
 * stays empty and the parameter summary is blank.
 */
package app.flow;

import flow.UserAction;
import app.language.LanguageManager;
import formula.Formula;
import session.ClientSession;
import util.RefHolder;
import util.StringUtils;

import java.util.ArrayList;

public class BusinessRuleItem extends AppElement {
    private String ruleText = "";

    public BusinessRuleItem(String id, String detail) {
        super(id, detail);
    }    

    @Override
    public boolean execute(final ClientSession session, final UserAction application) {
        String err = null;       
        RefHolder rh = new RefHolder();
        
        // First, save all input variable values
        for (ParameterItem param : application.getParams()) {
            // Only parameters flagged inOut that carry a non-null value are evaluated; all others
            // are left untouched.
            if (param.inOut && param.getValue() != null) {
                String value = param.getValue();
                // The holder is shared across the loop, so it is reset before each parse to keep
                // one parameter's formula from being used for the next.
                rh.ref = null;
                Formula.parse(application, value, null, rh);
                // A non-zero evaluation code counts as failure: the error is reported and false is
                // returned. Attributes already stored for earlier parameters stay in place.
                if (rh.ref.evaluate(session) != 0) {
                    err = StringUtils.formatPlaceholders(LanguageManager.getString(0, "EvalParameterErr"), param.getValue());
                    session.reportError(err);
                    return false;
                }
                // Data type 1 stores the string result and 2 stores the numeric result; any other
                // type evaluates the formula but stores nothing.
                switch (param.dataType) {
                case 1:
                    session.appState.attributes.put(param.getId(), rh.ref.getString());
                    break;
                case 2:
                    session.appState.attributes.put(param.getId(), rh.ref.getNumber());
                    break;
                }
            }
        }
        
        // Next, determine the item to execute next
        AppElement ae = application.currentDecisionTable;
        // With no decision table the status is left as it was and only a redraw is flagged;
        // otherwise the status becomes the table's id.
        if (ae == null)
            session.appState.redrawNeeded = true;
        else
            session.appState.status = ae.getId();
        
        return true;
    }

    @Override
    public String getName() {
        return "BusinessRule";
    }

    @Override
    protected String getParamSummary() {
        return ruleText;
    }

    @Override
    public boolean parseParams(ClientSession session, ArrayList<String> params) {
        return true;
    }

    @Override
    public boolean parseMoreParams(ClientSession session, ArrayList<String> params) {
        return true;
    }
    
    @Override
    public String getValidationMessages(UserAction app, String appId, String textId, int level) {
        return new StringBuilder().toString();
    }
}
