package app.flow;

import android.util.Log;

import com.brinetia.mobileclient.appmain.AppMain;

import flow.UserAction;
import app.definition.Pair2;
import session.ClientSession;

import java.util.ArrayList;

public abstract class AppElement {
    private String elementId;
    private String detail;
    /**
     * Defaults to on and is only consulted when the app's metric option is ByElement.
     */
    protected boolean metricEnabled = true;
    // Execution level of the element
    private int level;

    /**
     * Reads ';'-separated "key~value" entries and keeps only the value of key "e" as the label. A
     * later "e" entry overrides an earlier one. Any exception while splitting is swallowed, and
     * the Pair2 built from connectorName is returned with whatever label it already had.
     */
    protected static Pair2 parseConnector(String value, String connectorName)
    {
        Pair2 result = new Pair2(connectorName);
        try
        {
            ArrayList<String> parts = UserAction.splitQuoted(value, ';');
            for (int i = 0; i < parts.size(); ++i)
            {
                ArrayList<String> split = UserAction.splitQuoted(parts.get(i), '~');
                // Entries that do not split into exactly two parts are ignored, whatever their
                // key.
                if (split.size() == 2)
                {
                    if (split.get(0).equals("e")) { result.label = split.get(1); }
                }
            }
        }
        catch (Exception ignored)
        {

        }
        return result;
    }
    public abstract boolean execute(ClientSession session, UserAction sourceApp);
    protected abstract String getParamSummary();
    public abstract String getName();
    public abstract boolean parseParams(ClientSession session, ArrayList<String> list);
    public abstract boolean parseMoreParams(ClientSession session, ArrayList<String> list);
    public abstract String getValidationMessages(UserAction appDef, String recordSeparator, String paraSep, int level);
    /**
     * Final so every element reports the same "Executing ID [...]" prefix; subclasses supply only
     * the summary part.
     */
    public final String describeExecution() { return String.format("Executing ID [%s];%s", elementId, getParamSummary()); }

    /**
     * Initializes a new instance of the AppElement class.
     *
     * @param id     The internal identifier of the element.
     * @param detail The serialized parameter data for the element.
     */
    protected AppElement(String id, String detail) { elementId = id; this.detail = detail; }
    protected String getDetail() { return detail; }

    /**
     * Returns the "qualified" element ID.
     * If the session's call stack is empty, the unqualified ID is returned. Otherwise the ID is prefixed with the
     * app name, and additionally with an "@" if the app has a current form or wire.
     *
     * @param session The current session
     * @param app     The current app
     * @return The qualified element ID
     */
    public String getQualifiedId(ClientSession session, UserAction app) {
        String qualifiedId = new String();
        // With an empty call stack the bare ID is returned, with no app name and no "@".
        if (session.appState.historySize() == 0) { return getId(); }
        // The "@" goes before the app name. For example, app name "Orders" and ID "12" give
        // "@Orders.12" when a form or wire is current.
        if (app.currentForm != null || app.currentWire != null) { qualifiedId = "@"; }
        qualifiedId += session.appState.label + "." + getId();
        return qualifiedId;
    }
    public int getLevel() { return level; }
    public String getId() { return elementId; }
    public void setLevel(int level) { this.level = level; }
    /**
     * True only when the user opted in, the metrics filter setting is on, and the app option is
     * AllOn (or ByElement with metricEnabled). Any other combination gives false.
     */
    protected boolean shouldLogMetric(UserAction app) {
        boolean shouldLog = false;
        Log.d("shouldLogElementMetricInApp", "User opt in for metrics: " + !AppMain.controller.settings.userOptOutPlatformMetrics);
        if (!AppMain.controller.settings.userOptOutPlatformMetrics) {
            Log.d("shouldLogElementMetricInApp", "Element Filter is set to: " + AppMain.controller.settings.platformMetricsLogElement);
            if (AppMain.controller.settings.platformMetricsLogElement) {
                Log.d("shouldLogElementMetricInApp", "App Level platformMetricOption is set to: " + app.platformMetricOption);
                if (app.platformMetricOption == UserAction.PlatformMetricOption.PlatformMetricOption_AllOn) {
                    Log.d("shouldLogElementMetricInApp", "App Level platformMetricOption is set to AllOn, we log");
                    shouldLog = true;
                } else if (app.platformMetricOption == UserAction.PlatformMetricOption.PlatformMetricOption_ByElement) {
                    Log.d("shouldLogElementMetricInApp", "After App Level platformMetricOption which is set to By Element and Element checkbox is: " + this.metricEnabled);
                    shouldLog = this.metricEnabled;
                } else { shouldLog = false; }
            }
        }
        Log.d("shouldLogElementMetricInApp", "Should we log? " + shouldLog);

        return shouldLog;
    }
}
