/*
 * Closes the client session and moves the flow on to the label held by its "next" connector.
 * parseParams fills that connector from "key:value" parameter strings. getValidationMessages
 * checks that the label points at a valid item. execute reads the same label into the session
 * status once the session is closed.
 */
package app.flow;

import java.util.ArrayList;

import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import session.ClientSession;
import util.StringUtils;

/**
 * Calls close on the session, then continues on the "next" connector. It takes no other
 * parameters.
 */
public class AboutBoxItem extends AppElement
{
    //=========================================================================

    protected Pair2 nextConnector;

    //=========================================================================

    public AboutBoxItem(String id) {
        super(id, "");
    }

    //=========================================================================

    private String getNextLabel() {
        // An unset connector yields an empty label, and both execute and validateItemRef then
        // receive "".
        return nextConnector == null ? "" : nextConnector.label;
    }

    @Override
    public boolean execute(ClientSession session, UserAction def) {
        // execute always returns true, and the status is set only after close returns.
        session.close();
        // The status string names the item the flow runs next.
        session.appState.status = getNextLabel();
        return true;
    }

    //=========================================================================

    @Override
    public String getName() {
        return "AboutBox";
    }

    @Override
    protected String getParamSummary() {
        return "";
    }

    //=========================================================================

    public boolean parseParams(ClientSession session, ArrayList<String> params) {
        try {
            for (int i = 0; i < params.size(); i++) {
                String param = params.get(i);

                int colonPos = param.indexOf(':');
                // A colonPos below 1 rejects strings with no colon (-1) and strings with an empty
                // key (0). A colon in the last position means an empty value. So "next:" and
                // ":abc" are both skipped silently.
                if (colonPos < 1 || colonPos == param.length() - 1) {
                    continue; // malformed parameter, skip it
                }
                // Keys are lowercased with the default locale before comparison, so "NEXT:abc"
                // still sets the connector.
                String key = param.substring(0, colonPos).toLowerCase();
                String value = param.substring(colonPos + 1);

                if (key.equals("next")) {
                    nextConnector = parseConnector(value, "NextConnector");
                }
            }

        } catch (Exception ex) {
            // Any exception thrown by parseConnector is reported twice: first its own message,
            // then the localized loading error filled with the item name and id.
            session.reportError(ex.getMessage());
            String[] args = {getName(), getId()};
            session.reportError(StringUtils.formatPlaceholders(LanguageManager.getString(0, "LoadingItem2Param"), args));
            return false;
        }
        return true;
    }

    /**
     * No follow-up parameter lines are read, and loading always reports success here.
     */
    public boolean parseMoreParams(ClientSession session, ArrayList<String> params) {
        return true;
    }

    @Override
    public String getValidationMessages(UserAction app, String prefix, String suffix, int level) {
        StringBuilder sb = new StringBuilder();
        // validateItemRef appends any message about the "next" label to sb, and that text is the
        // return value.
        UserAction.validateItemRef(app, sb, prefix, suffix, getName(), getDetail(), getNextLabel(),
                LanguageManager.getMainString("NextItem_Next"), level);

        return sb.toString();
    }
}
