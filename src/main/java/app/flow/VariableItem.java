/*
 * Flow item that declares a session variable. On execute it stores a value under its own id in
 * session.appState.attributes, using data type 1 string, 2 number or 3 date, then sets the status
 * to its next connector. The value comes from the initial-value formula when one has been
 * compiled, and from a type default otherwise. That formula is compiled only by
 * getValidationMessages from the "init" text, so until validation runs, execute stores the
 * defaults.
 */
package app.flow;

import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import formula.Formula;
import session.ClientSession;
import util.IntBox;
import util.RefHolder;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class VariableItem extends AppElement {    
    /**
     * 0 means unset; parseParams sets it only once, so the first recognised "type" parameter wins.
     */
    public int dataType = 0;
    private Pair2 nextLink;
    private String initialValue = "";
    /**
     * Filled as a side effect of validation; it stays empty when no "init" text was given.
     */
    private RefHolder initialValueFormula = new RefHolder();
    private String description = "";

    public VariableItem(String id, String detail) {
        super(id, detail);
    }

    public static String kindName() {
        return "Variable";
    }

    private String getNextId() {
        return (nextLink == null ? "" : nextLink.label);
    }

    @Override
    public boolean execute(final ClientSession session, UserAction application) {
        // Rebuilt on each run for getParamSummary.
        description = StringUtils.formatPlaceholders("DataType [{0}];{1} [{2}];", String.valueOf(dataType), "Initial Value", initialValue);
        
        // Without a compiled formula the defaults are 0.0 for numbers, "" for strings and the
        // current time for dates. Data type 0 stores nothing, but the status still advances.
        if (initialValueFormula.ref == null) {
            switch (dataType) {
                case 2 :
                	if (session.appState.attributes.containsKey(getId()))
                		session.appState.attributes.remove(getId());
                    session.appState.attributes.put(getId(), Double.valueOf(0));
                    break;
                case 1 :
                	if (session.appState.attributes.containsKey(getId()))
                		session.appState.attributes.remove(getId());
                    session.appState.attributes.put(getId(), ""); // just assign the implicit data type as default value
                    break;
                case 3 :
                	if (session.appState.attributes.containsKey(getId()))
                		session.appState.attributes.remove(getId());
                    session.appState.attributes.put(getId(), (new Date()));
                    break;
            }
        }
        else {
            // A non-zero evaluation code reports the error and returns false before the status is
            // advanced, leaving any earlier value of the variable in place.
            if (initialValueFormula.ref.evaluate(session) != 0) {
                session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaInitialValue")));
                return false;
            }
            switch (dataType) {
	            case 2 :
	            	if (session.appState.attributes.containsKey(getId()))
	            		session.appState.attributes.remove(getId());
	                session.appState.attributes.put(getId(), Double.valueOf(initialValueFormula.ref.getNumber()));
	                break;
	            case 1 :
	            	if (session.appState.attributes.containsKey(getId()))
	            		session.appState.attributes.remove(getId());
	                session.appState.attributes.put(getId(), initialValueFormula.ref.getString());
	                break;
	            case 3 :
	            	if (session.appState.attributes.containsKey(getId()))
	            		session.appState.attributes.remove(getId());
	                session.appState.attributes.put(getId(), initialValueFormula.ref.getDate());
	                break;
            }
            
        }
        session.appState.status = getNextId();
        // The "Current Value" entry repeats the initial-value text and not the evaluated result.
        description += StringUtils.formatPlaceholders("{0} [{1}];", new String[] { "Current Value", initialValue });
        return true;
    }

    @Override
    public String getName() {
        return "Variable";
    }

    @Override
    public String getParamSummary() {
        return description;
    }

    @Override
    public boolean parseParams(final ClientSession session, final ArrayList<String> params) {
        for (int i = 0; i < params.size(); i++) {
            String param = params.get(i);
            int j = param.indexOf(':');
            if (j < 1 || j == (param.length() - 1))
                continue;
            String key = param.substring(0, j).toLowerCase(Locale.US);
            String value = param.substring(j + 1);
            if (key.equals("type")) {
                // Type codes: "s" string (1), "n" number (2), "d" date (3); any other value leaves
                // 0, which validation then reports.
                if (dataType == 0) {
                    if (value.equals("s")) 
                        dataType = 1;
                    else if (value.equals("n"))
                        dataType = 2;
                    else if (value.equals("d"))
                        dataType = 3;
                }
            }
            else if (key.equals("init"))
                initialValue = UserAction.unquote(value);
            else if (key.equals("next"))
                nextLink = AppElement.parseConnector(value, "NextConnector");
        }
        
        return true;
    }

    @Override
    public boolean parseMoreParams(final ClientSession session, final ArrayList<String> params) {	
        return true;
    }
    
    /**
     * Returns the description of all validation problems for this item.
     */
    @Override
    public String getValidationMessages(UserAction app, String appId, String textId, int level) {
        StringBuilder msg = new StringBuilder();
        String err = null;
        IntBox errStart = new IntBox(), errEnd = new IntBox();
        
        // Make sure we are assigning a valid type to the variable
        if (this.dataType != 2 && this.dataType != 1 && this.dataType != 3) 
            UserAction.appendValidationError(msg, appId, textId, getName(), getDetail(), LanguageManager.getMainString("ValidErr_VariableTypeInvalid"));
        else if (!StringUtils.isEmpty(initialValue)) {
            // Compiling here also stores the formula in initialValueFormula, which execute later
            // evaluates.
            int code = Formula.parseInternal(app, initialValue, null, initialValueFormula, errStart, errEnd);
            if (code != 0)
                UserAction.appendFormulaError(msg, appId, textId, getName(), getDetail(), LanguageManager.getMainString("FormulaInitialValue"), code, initialValue, errStart.count, errEnd.count);
            else {
                // Check if the type of the formula result matches the variable type
                if (initialValueFormula.ref.getType() != this.dataType) {
                    String s = "";
                    switch (this.dataType) {
                        case 2:
                            s = LanguageManager.getMainString("TypeNumber");
                            break;
                        case 1:
                            s = LanguageManager.getMainString("TypeString");
                            break;
                        case 3:
                            s = LanguageManager.getMainString("TypeDate");
                            break;                            
                    }                    
                    String[] placeholders = new String[] { LanguageManager.getMainString("FormulaInitialValue"), s };
                    err = LanguageManager.getMainString("ValidErr_FormulaResWrongType");
                    err = StringUtils.formatPlaceholders(err, placeholders);
                    UserAction.appendValidationError(msg, appId, textId, getName(), getDetail(), err);
                }
            }

        }
        
        // The next-item link is validated whether or not the type and formula checks passed.
        UserAction.validateItemRef(app, msg, appId, textId, getName(), getDetail(), getNextId(), LanguageManager.getMainString("NextItem_Next"), level);
        
        return msg.toString();        
    }
}
