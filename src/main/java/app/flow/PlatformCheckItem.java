/*
 * Flow step that branches on the running platform. parseParams collects platform names from the
 * plt key and the labels of the true and false connectors, and execute writes one of those labels
 * into the session status. Matching compares each listed name, upper-cased, with the upper-cased
 * value of ServiceRegistry.logger.getValue(); getValidationMessages checks that both labels refer
 * to existing items.
 */
package app.flow;

import util.ServiceRegistry;
import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import session.ClientSession;

import java.util.ArrayList;

public final class PlatformCheckItem extends AppElement {
    private Pair2 trueConnector;
    private Pair2 falseConnector;
    private String helpText = "";
    
    /**
     * Names are kept in the order given, and several plt lines append to the same list.
     */
    private ArrayList<String> platforms = new ArrayList<String>();
   
    /**
     * A missing connector yields an empty label rather than null.
     */
    private String getFalseText() {
        return (this.falseConnector == null) ? "" : this.falseConnector.label;
    }
    
    private String getTrueText() {
        return (this.trueConnector == null) ? "" : this.trueConnector.label;
    }

    public PlatformCheckItem(String id, String detail) {
    	super(id, detail);    	
    }

    @Override
    public boolean execute(ClientSession session, UserAction appDef) {
        // The loop stops at the first match. With the list [ios, Android] and the value ANDROID
        // the index becomes 1 and the true label is chosen; with an empty list or no match the
        // index stays -1 and the false label is chosen.
        int index = -1;
        for (int i = 0, n = this.platforms.size(); i < n; i++) {
        	String item = this.platforms.get(i);
        	String platform = ServiceRegistry.logger.getValue().toUpperCase();
            if (item.toUpperCase().equals(platform)) {
                index = i;
                break;
            }
        }
        
        // execute always returns true; the branch taken shows only through the status.
        session.appState.status = (index == -1) ? this.getFalseText() : this.getTrueText();
        return true;
    }

    @Override
    public String getName() {
		return "PlatformCheck";
	}

    @Override
    public String getParamSummary() {
		return this.helpText;
	}
    
    /**
     * Keys match in any case. A plt value is split on ';' with splitQuoted and each part is
     * unquoted; if the split fails, its message is recorded and parsing stops with false.
     */
    @Override
    public boolean parseParams(ClientSession session, ArrayList<String> lines) {
        ArrayList<String> items = null;

        for (int i = 0, n = lines.size(); i < n; i++) {
        	String line = lines.get(i);
            int p = line.indexOf(':');
            if (p > -1) {
                String key = line.substring(0, p);
                String value = line.substring(p + 1);
                if (key.toLowerCase().equals("plt")) {
                    try {
                        items = UserAction.splitQuoted(value, ';');
                    }
                    catch (Exception ex) {
                        session.addError(ex.getMessage());
                        return false;
                    }
                    
                    int itemCount = items.size();
                    for (int j = 0; j < itemCount; j++) {
                        platforms.add(UserAction.unquote(items.get(j)));
                    }
                }
                else if (key.toLowerCase().equals("true")) {
                    this.trueConnector = parseConnector(value, "TrueConnector");
                }
                else if (key.toLowerCase().equals("false")) {
                    this.falseConnector = parseConnector(value, "FalseConnector");
                }
            }
        }
        
        return true;
    }

    @Override
	public boolean parseMoreParams(ClientSession session, ArrayList<String> lines) {
		return true;
	}
	
    @Override
    public String getValidationMessages(UserAction appDef, String exePrefix, String errPrefix, int level) {
        StringBuilder sb = new StringBuilder();

        UserAction.validateItemRef(appDef, sb, exePrefix, errPrefix, this.getName(), this.getDetail(), 
        		this.getTrueText(), LanguageManager.getMainString("NextItem_True"), level);
        UserAction.validateItemRef(appDef, sb, exePrefix, errPrefix, this.getName(), this.getDetail(), 
        		this.getFalseText(), LanguageManager.getMainString("NextItem_False"), level);
        
        return sb.toString();
    }
}
