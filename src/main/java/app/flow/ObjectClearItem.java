/*
 * Flow item that clears the current record of the ObjectReference named by its "ds" parameter,
 * then moves the status to the label of its "next" connector. parseParams reads those two keys and
 * fails on any malformed parameter. getValidationMessages checks that a data source is set and
 * that an item with that id exists, and validates the next link.
 */
package app.flow;

import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import session.ClientSession;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Locale;

public final class ObjectClearItem extends AppElement {

    /**
     * Connector parsed from the "next" parameter; its label is the id of the following item.
     */
    private Pair2 nextLink;
    private String dataSourceId;

    public ObjectClearItem(String id, String detail) {
        super(id, detail);
    }
    
    /**
     * Returns an empty string when no "next" connector was given.
     */
    private String getNextId() {
        return (nextLink == null ? "" : nextLink.label);
    }

    @Override
    public boolean execute(ClientSession session, UserAction application) {        
        // With no such item, or an item that is not an ObjectReference, it returns false and the
        // status is not advanced.
        AppElement ae = application.items.findById(dataSourceId);
        if (!(ae instanceof ObjectReference))
            return false;
        ObjectReference or =  (ObjectReference) ae;
        // The data source id is passed along with the session so the result set can find the
        // record to clear.
        or.resultSet.clearRecord(session, dataSourceId);
        session.appState.status = getNextId();
        return true;
    }

    @Override
    public String getName() {
        return "ObjectClear";
    }

    @Override
    protected String getParamSummary() {
        return ("ObjectClearObject ID :" + dataSourceId);
    }

    @Override
    public boolean parseParams(ClientSession session, ArrayList<String> params) {
        for (int i = 0; i < params.size(); i++) {
            String param = params.get(i);
            int j = param.indexOf(':');
            // Unlike other items, a malformed parameter fails the whole parse: "ds" (no colon) or
            // "ds:" (empty value) both report BadParamFmt and return false.
            if (j < 1 || j == (param.length() - 1)) {
                session.reportError(StringUtils.formatWithString(LanguageManager.getMainString("BadParamFmt"), param));
                return false;
            }
            // Keys are lowercased with Locale.US, so "DS" and "Next" are accepted as well.
            String key = param.substring(0, j).toLowerCase(Locale.US);
            String value = param.substring(j + 1);
            if (key.equals("ds"))
                dataSourceId = value;            
            else if (key.equals("next"))
                nextLink = parseConnector(value, "NextConnector");
        }
        return true;
    }


    @Override
    public boolean parseMoreParams(ClientSession session, ArrayList<String> params) {
        return true;
    }
    
    @Override
    public String getValidationMessages(UserAction app, String appId, String textId, int level) {
        StringBuilder msg = new StringBuilder();
        
        if (StringUtils.isEmpty(dataSourceId))
            UserAction.appendValidationError(msg, appId, textId, getName(), getDetail(), LanguageManager.getMainString("ValidErr_DataSourceNotDefined"));
        else
            if (app.items.findById(dataSourceId) == null) {
                String err = LanguageManager.getMainString("ValidErr_ItemDoesNotExist");
                err = StringUtils.formatWithString(err, dataSourceId);
                UserAction.appendValidationError(msg, appId, textId, getName(), getDetail(), err);
            }
        
        UserAction.validateItemRef(app, msg, appId, textId, getName(), getDetail(), getNextId(), LanguageManager.getMainString("NextItem_Next"), level);
                
        return msg.toString();        
    }
}
