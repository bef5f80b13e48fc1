/*
 * Abstract base for flow items that either follow an "unsup" connector or post a body text
 * supplied by a subclass. execute sets the session status to the unsupported connector's label and
 * returns true when that label is non-empty. Otherwise it adds getBody() to the session messages
 * and returns false. parseParams reads "unsup" and "next" with case-insensitive names, and
 * validation checks only the unsupported connector.
 */
package app.flow;

import java.util.ArrayList;
import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import session.ClientSession;
import util.StringUtils;

public abstract class ConnectedItem extends AppElement {
    private Pair2 unsupConnector;
    private Pair2 nextConnector;
    /**
     * Set once an "unsup" parameter has been parsed; it decides whether validation checks the
     * unsupported connector.
     */
    private boolean unsupported;
    
    public ConnectedItem(String id, String detail) {
        super(id, detail);

        unsupported = false;
    }
    
    private String getNextName() {
        String value = "";
    
        if (nextConnector != null) {
            value = nextConnector.label;
        }
        
        return value;
    }
    
    private String getUnsupName() {
        String value = "";
    
        if (unsupConnector != null) {
            value = unsupConnector.label;
        }

        return value;
    }

    /**
     * Message text that execute posts to the session when no unsupported connector label is set.
     */
    public abstract String getBody();

    /* AppElement overrides. */
    @Override
    public boolean execute(ClientSession session, UserAction app) {
        boolean result = false;
        
        if (StringUtils.isEmpty(getUnsupName()) != true) {
            session.appState.status = getUnsupName();
            result = true;
        } else {
            String body = getBody();
            session.addMessage(body);
        }
        
        // Returns false on the body path, so the caller sees this item as not having continued.
        return result;
    }

    @Override
    public boolean parseParams(ClientSession session, ArrayList<String> items) {
        boolean result = true;

        try {
            for (int index = 0; index < items.size(); index++) {
                String param = items.get(index);
                int start = param.indexOf(':');

                if (start >= 1) {
                    if (start != param.length() - 1) {
                        // Names are lowercased, so "UNSUP" and "Next" also match; parameters with
                        // an empty name or an empty value are ignored.
                        String name = param.substring(0, start).toLowerCase();
                        String value = param.substring(start + 1);

                        if (name.equals("unsup")) {
                            unsupConnector = parseConnector(value, "UnsupportedConnector");
                            unsupported = true;
                        } else if (name.equals("next")) {
                            nextConnector = parseConnector(value, "NextConnector");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On a parse failure, the exception text is posted first, then a localized line naming
            // this item's name and id, and the method returns false.
            session.addMessage(e.getMessage());
            String[] params = new String[]{getName(), getId()};
            String fmt = LanguageManager.getString(0, "LoadingItem2Param");
            session.addMessage(StringUtils.formatPlaceholders(fmt, params));
            
            result = false;
        }
        
        return result;
    }

    @Override
    public String getParamSummary() {
        return "";
    }
    
    @Override
    public boolean parseMoreParams(ClientSession session, ArrayList<String> items) {
        return true;
    }

    @Override
    public String getValidationMessages(UserAction app, String fmt, String prefix, int level) {
        StringBuilder sb = new StringBuilder();

        // Validation only applies when an unsupported connector was given.
        if (unsupported) {
            UserAction.validateItemRef(app, sb, fmt, prefix, getName(), getDetail(), getUnsupName(), LanguageManager.getMainString("NextItem_Unsupported"), level);
        }

        return sb.toString();
    }
}
