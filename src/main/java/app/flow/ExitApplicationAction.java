package app.flow;

import flow.UserAction;
import app.definition.AppInfo;
import app.definition.Pair2;
import app.definition.SessionHandle;
import app.language.LanguageManager;
import session.ClientSession;
import util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * ExitApplicationAction defines an action to launch another application
 * or completely exit application by ending the current session.
 */

public final class ExitApplicationAction extends AppElement {

    /**
     * A confirmation request is sent to the user when invoking the application if
     * this is set to true.
     */
    private boolean confirm;

    /**
     * If set to true, the server ends the user's session.
     */
    private boolean logoff;

    /**
     * The script name of an application to launch.
     */
    private String scriptName;

    /**
     * The connector followed when the user declines the confirmation.
     */
    private Pair2 nextConnector;

    /**
     * The application launch summary text.
     */
    private String summary;

    /**
     * Filled from aps parameters and handed to the launched application only when it is not empty.
     */
    private Map<String, String> appParams;

    /**
     * Constructor to initialize the item.
     *
     * @param id     The ID of the item.
     * @param detail The app definition line associated with this constructor.
     */
    public ExitApplicationAction(String id, String detail) {
        super(id, detail);

        summary = "";
        appParams = new HashMap<String,String>();
    }

    /**
     * Gets the connector name of this item.
     *
     * @return The connector name of this item.
     */
    private String getNextId() {
        return this.nextConnector == null ? "" : this.nextConnector.label;
    }

    /**
     * Run time support for exiting or launching an application.
     *
     * @param session    Active client session.
     * @param definition Currently loaded app definition.
     */
    @Override
    public boolean execute(ClientSession session, UserAction definition) {
        // Set before the confirmation, so a declined exit still reports this summary.
        summary = String.format("application Name [%s];application Id [%s]", definition.getName(), definition.getAppId());

        // if prompt required than
        // exit from this item if the user answered with False
        if (confirm && !session.confirm(LanguageManager.getMainString("TerminateApp"), true)) {
            // Declining follows the next connector and ends nothing.
            session.appState.status = this.getNextId();
            return true;
        }

        if (logoff) {
            // This only sets a flag; the launch or exit below still runs.
            session.exitRequested = true;
        }

        // removes any active prompt
        if ((session.currentHandle != null) && (session.currentHandle.getForm() != null)) {
            // Cleared before the handle is replaced.
            session.currentHandle.getForm().clearValue("");
        }

        // null script name means 'stop the session' and exit the program
        // else switch to other application
        if (!StringUtils.isEmpty(scriptName)) {

            // loads the new app using the session context
            AppInfo newApp;
            // The lookup uses the group and target already stored in the session.
            newApp = session.getOutputHandler().findApp(scriptName, session.nextGroup, session.nextTarget);

            if (newApp != null) {
                session.currentHandle = new SessionHandle(newApp);
            } else {
                session.currentHandle = null;
            }

            if (newApp != null && appParams.size() > 0) {
                newApp.setParams(appParams);
            }

            // exit or return loading error
            if (session.currentHandle == null) {
                // Placeholders are the script name, group and target, in that order.
                String[] subst = {scriptName, session.nextGroup, session.nextTarget};

                session.showError(StringUtils.formatPlaceholders(LanguageManager.getMainString("NextScriptNotFound"), subst));
                return false;
            }
        } else {
            session.currentHandle = null;
        }

        // replaces the loaded app definition
        session.tableModel = new UserAction();
        // hard reset
        session.resetUserState();
        // marks the application as changed
        session.appChanged = true;
        // Reached only after a successful launch or a plain exit. A failed launch returns earlier
        // and keeps the old definition and user state.
        return true;
    }

    /**
     * Gets the type of this item.
     *
     * @return The type of this item.
     */
    @Override
    public String getName() {
        return "ExitApplication";
    }

    /**
     * Gets the execution summary of this item.
     *
     * @return The execution summary of this item.
     */
    @Override
    public String getParamSummary() {
        return summary;
    }

    /**
     * Parses the parameters of this item.
     *
     * @param session A client session.
     * @param params  The item's list of parameters.
     * @return True if successful; otherwise false.
     */
    @Override
    public boolean parseParams(ClientSession session, ArrayList<String> params) {
        int index, topIndex, separatorIndex;
        String key, value;
        String param;

        try {
            topIndex = params.size();
            for (index = 0; index < topIndex; index += 1) {
                param = params.get(index);
                separatorIndex = param.indexOf(':');

                // Every parameter must be "key:value" with a non-empty key and value. One
                // malformed parameter fails the whole parse.
                if ((separatorIndex < 1) || (separatorIndex == param.length() - 1)) {
                    session.showError(StringUtils.formatWithString(LanguageManager.getMainString("BadParamFmt"), param));
                    return false;
                }

                key = param.substring(0, separatorIndex).toLowerCase();
                value = param.substring(separatorIndex + 1);

                if (key.equals("cfrm")) {
                    confirm = UserAction.parseYesNo(value, false);
                } else if (key.equals("lo")) {
                    logoff = UserAction.parseYesNo(value, false);
                } else if (key.equals("ns")) {
                    // only load the first called application.
                    if (StringUtils.isEmpty(scriptName)){
                        // With several ns parameters, the first one wins.
                        scriptName = value;
                    }
                } else if (key.equals("next")) {
                    nextConnector = AppElement.parseConnector(value, "NextConnector");
                } else if (key.equals("aps")) {
                    // "aps:mode=edit" stores mode → edit, and "a=b=c" stores only a → b. A value
                    // without '=' throws and fails the parse through the handler below.
                    String[] params2 = value.split("=");
                    String appParam = params2[0];
                    String paramValue = params2[1];
                    appParams.put(appParam, paramValue);
                }
            }

        } catch (Exception ex) {
            session.showError(ex.getMessage());
            String[] subst = {this.getName(), this.getId()};

            session.showError(StringUtils.formatPlaceholders(LanguageManager.getMainString("LoadingItem2Param"), subst));
            return false;
        }

        return true;
    }

    /**
     * Validates the parameters of this item.
     *
     * @param session A client session.
     * @param params  List of unparsed strings
     * @return True if successful; otherwise false.
     */
    @Override
    public boolean parseMoreParams(ClientSession session, ArrayList<String> params) {
        return true;
    }

    /**
     * Builds the validation error messages of this item.
     *
     * @param definition Currently loaded app definition.
     * @param itemName   Name of the item being validated.
     * @param itemTitle  Human readable title of the item.
     * @return The validation error messages of this item.
     */
    @Override
    public String getValidationMessages(UserAction definition, String itemName, String itemTitle, int level) {
        StringBuilder result = new StringBuilder();

        // Logging off and launching another application cannot both be set.
        if (this.logoff && !StringUtils.isEmpty(this.scriptName)){

            UserAction.appendValidationError(result, itemName, itemTitle, this.getName(),
                    this.getDetail(), LanguageManager.getMainString("ValidErr_LogoffAndLaunchSet"));
        }

        // The next connector is only followed when the user declines a confirmation, so it is
        // checked only when confirm is set.
        if (this.confirm) {

            UserAction.validateItemRef(definition, result, itemName, itemTitle, this.getName(),
                    this.getDetail(), this.getNextId(), LanguageManager.getMainString("NextItem_Next"), level);
        }

        return result.toString();
    }
}
