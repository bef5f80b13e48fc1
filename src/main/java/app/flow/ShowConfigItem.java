package app.flow;

import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import java.util.ArrayList;
import java.util.Locale;
import session.ClientSession;
import util.StringUtils;

/**
 * Flow control node for Showing the device configuration.
 */
public class ShowConfigItem extends AppElement {

    // <editor-fold defaultstate="collapsed" desc="***** Private Instance Vars *****">
    private Pair2 nextConnector;
    private Pair2 cancelConnector;
    private Pair2 unsupportedConnector;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="***** Constructor *****">
    public ShowConfigItem(String id, String detail) {

        // Connectors stay null until parseParams reads the matching parameters.
        super(id, detail);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="***** nextTarget, cancelTarget, unsupportedTarget *****">
    private String cancelTarget() {

        return (cancelConnector == null) ? "" : cancelConnector.label;
    }


    private String nextTarget() {

        return (nextConnector == null) ? "" : nextConnector.label;
    }


    private String unsupportedTarget() {

        return (unsupportedConnector == null) ? "" : unsupportedConnector.label;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="***** getParamSummary, getName *****">
    @Override
    protected String getParamSummary() {
        // The summary is null rather than an empty string.
        return null;
    }

    @Override
    public String getName() { return "ShowConfigItems"; }
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="***** parseParams *****">
    @Override
    public boolean parseParams(ClientSession session, ArrayList<String> params) {

        // The rules match the other flow items. Each iteration has its own try, the first
        // exception returns false, and entries with an empty name or value are skipped. The cancel
        // parameter is named "cancel" here.
        for (int i = 0; i < params.size(); ++i) try {

            String nv = params.get(i);
            int ndx = nv.indexOf(':');

            if (ndx >= 1 && ndx != nv.length() - 1) {

                String paramName = nv.substring(0, ndx).toLowerCase(Locale.US);
                String val = nv.substring(ndx + 1);

                if (paramName.equals("next"))
                    nextConnector = parseConnector(val, "NextConnector");

                else if (paramName.equals("cancel"))
                    cancelConnector = parseConnector(val, "CancelConnector");

                else if (paramName.equals("unsup"))
                    unsupportedConnector = parseConnector(val, "UnsupportedConnector");
            }

        } catch (Exception ex) {

            session.showError(ex.getMessage());
            String[] strings = { getName(), getId() };
            session.showError(StringUtils.formatPlaceholders(LanguageManager.getString(0, "LoadingItem2Param"), strings));
            return false;
        }

        return true;
    }
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="***** parseMoreParams *****">
    @Override
     public boolean parseMoreParams(ClientSession session, ArrayList<String> params) { return true; }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="***** validateItem *****">
    /**
     *
     * Validates the connectors and returns the resulting error messages.
     *
     */
    @Override
    public String getValidationMessages(UserAction appDef, String name, String id, int level) {

        StringBuilder sb = new StringBuilder();

        // Next and cancel are always checked. The unsupported connector is checked only when it
        // was given.
        UserAction.validateItemRef(appDef, sb, name, id, getName(), getDetail(), nextTarget(), LanguageManager.getMainString("NextItem_Next"), level);
        UserAction.validateItemRef(appDef, sb, name, id, getName(), getDetail(), cancelTarget(), LanguageManager.getMainString("NextItem_Cancel"), level);
        if (unsupportedConnector != null)
            UserAction.validateItemRef(appDef, sb, name, id, getName(), getDetail(), unsupportedTarget(), LanguageManager.getMainString("NextItem_Unsupported"), level);

        return sb.toString();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="***** execute *****">
    /*****
     *
     * Executes the Show Config dialog.
     *
     * @param session The session requesting the configuration dialog.
     * @return        True if there was no error, false if there was an error and
     *                the caller must short-circuit the task.
     *
     */
    @Override
    public boolean execute(ClientSession session, UserAction appDefinition) {

        // A host status of 0 returns false so the caller short-circuits the task. Status 1 follows
        // cancel, and 2 or any other non-zero value follows next.
        int res = session.getCount();
        if (res != 0) {

            switch (res) {

                case 1: session.appState.status = cancelTarget(); break;
                case 2:
                default: session.appState.status = nextTarget(); break;
            }

        } else return false;

        return true;
    }
    // </editor-fold>

}
