/*
 * Pings the server for the current user and then fetches the local database file through
 * localDbManager, continuing on the next or error connector. execute first checks that device
 * communication is enabled and may ask for an electronic signature. It then drives the application
 * loader's progress around the ping and sends each failure through reportFailure. parseParams
 * reads "diff", "next", "errnext", "anon" and "met", and getValidationMessages checks only the two
 * connectors. With metrics on, the finally block logs the elapsed time and pkg's value on every
 * exit path.
 */
package app.flow;

import android.util.Log;

import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;

import java.util.ArrayList;

import app.core2.ActionType;
import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import app.license.ResultCode;
import session.AppState;
import session.ClientSession;
import session.ErrorCode;
import app.sync.ApplicationLoader;
import util.LongBox;
import util.ServiceRegistry;
import util.Stopwatch;
import util.StringUtils;

@SuppressWarnings( {"MagicNumber", "WeakerAccess", "UnusedDeclaration"} )
public final class ReplicateLocalDBItem extends AppElement {
    private boolean compareDifferences = false;
    private boolean anonymous = false;

    private Pair2 nextConnector;
    private Pair2 errorConnector;
    private String description = "";

    public ReplicateLocalDBItem(String id, String detail) {
        super(id, detail);
    }

    private String getNextLabel() {
        return nextConnector == null ? "" : nextConnector.label;
    }


    private String getErrorLabel() {
        return errorConnector == null ? "" : errorConnector.label;
    }


    /**
     * Routes to the error connector with the given error code and message,
     * or reports the message as an error when no error connector is set.
     */
    private boolean reportFailure(double sessionState, String itemName, ClientSession session) {
        // The return value becomes execute's result. With no error connector the message is
        // reported and false is returned; otherwise, e.g. for LocalDbRepFailed, the code and
        // message are stored and the status moves to the error label.
        if (errorConnector == null) {
            session.reportError(itemName);
            return false;
        }
        AppState state = session.appState;
        state.errorCode = sessionState;
        state.errorMessage = itemName;
        state.status = getErrorLabel();
        return true;


    }

    @Override
    public boolean execute(ClientSession session, UserAction def) {
        boolean collectMetrics = shouldLogMetric(def);
        LongBox pkg = new LongBox();
        Stopwatch timer = new Stopwatch(collectMetrics);
        try {

            // With communication disabled, an error code and message are recorded but the flow
            // still takes the "next" label, and execute returns true.
            if (!session.deviceHandler.isEnabled()) {
                session.appState.errorCode = ErrorCode.CommunicationError.getCode();
                session.appState.errorMessage = LanguageManager.getMainString("CommNotEnabled");
                session.appState.status = getNextLabel();
                return true;
            }

            // Because of short-circuit evaluation, the signature prompt appears only for a secure
            // current user when the step is not anonymous. A cancelled prompt goes to
            // reportFailure with AuthenticationFailed.
            if (!anonymous && session.isCurrentUserSecure() && !session.requestElectronicSignature()) {
                return reportFailure(ErrorCode.AuthenticationFailed.getCode(),
                        LanguageManager.getMainString("AuthenticationCanceledError"),
                        session);
            }

            // sync the session before replicating
            ApplicationLoader loader = ServiceRegistry.applicationLoader;
            loader.setCommRunning(true);
            // The ping phase uses progress 0 to 10. The range is widened afterwards from wherever
            // the ping left the progress up to 80.
            loader.setProgressRange(0,10);
            loader.setProgress(0);
            StringBuilder msg = new StringBuilder();
            // The earlier syncing flag is saved and put back once the ping returns, so a sync that
            // was already running keeps its state.
            boolean saved = session.syncing;

            session.syncing = true;
            loader.hideProgress();
            ResultCode result = session.pingServerForUser(false, true, msg);
            loader.setCommRunning(false);
            session.syncing = saved;
            // For example, if the ping ended at progress 10, the range becomes 10 to 80 for the
            // database download.
            loader.setProgressRange(loader.getProgress(),80);

            boolean success = true;
            if (result != ResultCode.OK) {
                success = reportFailure(ErrorCode.LocalDbRepFailed.getCode(),
                        LanguageManager.getMainString(result.getMessageKey()),
                        session);
            } else {
                try {
                    // A non-empty returned string is the error text, and an empty one means
                    // success. pkg is passed in here and later logged as the metrics value.
                    String error = ServiceRegistry.localDbManager.getDbFile(compareDifferences, session.environment, pkg);
                    if (!StringUtils.isEmpty(error)) {
                        // On these failure paths stopProgress runs here and again after the
                        // if/else.
                        ServiceRegistry.applicationLoader.stopProgress();
                        success = reportFailure(ErrorCode.LocalDbRepFailed.getCode(),
                                error,
                                session);
                    } else {
                        session.appState.status = getNextLabel();
                    }

                } catch (Exception ex) {
                    ServiceRegistry.applicationLoader.stopProgress();
                    // The exception's own message is dropped, and a fixed localized message is
                    // used instead.
                    success = reportFailure(ErrorCode.LocalDbRepException.getCode(),
                            LanguageManager.getMainString("LocalDB_CantRepFullDB"),
                            session);

                }
            }
            ServiceRegistry.applicationLoader.stopProgress();
            return success;
        } finally {
            // Runs on early returns too; pkg.value then holds whatever LongBox starts with.
            if (collectMetrics) {
                long execTime = timer.elapsedMillis();
                Log.d("ReplicateLocalDB", "Exec time is " + execTime);
                MetricsLoggerHelper.writeAppItemMetricsRecordToFile(ActionType.ReplicateLocalDB, UserAction.unquote(getDetail()), String.valueOf(pkg.value), null, String.valueOf(execTime), null);

            }
        }
    }

    @Override
    public String getName() {
        return "ReplicateLocalDB";
    }

    @Override
    public String getParamSummary() {
        return description;
    }

    @Override
    public boolean parseParams(ClientSession session, ArrayList<String> params) {
        for (int i = 0; i < params.size(); i++) {
            String param = params.get(i);
            int colonPos = param.indexOf(':');
            String key;
            String value;
            // Unlike the other items' parsers, a parameter without a colon is accepted, so "diff"
            // alone calls parseYesNo with an empty string. Keys are not lowercased, so "DIFF:y" is
            // ignored.
            if (colonPos == -1) {
                // a parameter without a colon is a key with an empty value
                key = param;
                value = "";
            } else {
                if (colonPos == 0) {
                    // A leading colon means an empty key, so the parameter is skipped. An empty
                    // value after the colon is still kept.
                    continue;
                }
                key = param.substring(0, colonPos);
                value = param.substring(colonPos + 1);
            }

            // Compare Differences(CD)

            if (key.equals("diff")) {
                compareDifferences = UserAction.parseYesNo(value, false);
            } else if (key.equals("next")) {
                nextConnector = parseConnector(value, "NextConnector");
            } else if (key.equals("errnext")) {
                errorConnector = parseConnector(value, "OnErrorConnector");
            } else if (key.equals("anon")) {
                anonymous = UserAction.parseYesNo(value, false);
            } else if (key.equals("met")) {
                // The metrics flag passes true to parseYesNo, where "diff" and "anon" pass false.
                metricEnabled = UserAction.parseYesNo(value, true);
            }

        }
        return true;
    }

    @Override
    public boolean parseMoreParams(ClientSession session, ArrayList<String> params) {
        return true;
    }

    @Override
    public String getValidationMessages(UserAction app, String prefix, String suffix, int level) {
        StringBuilder sb = new StringBuilder();

        UserAction.validateItemRef(app, sb, prefix, suffix, getName(), getDetail(), getNextLabel(),
                LanguageManager.getMainString("NextItem_Next"), level);

        UserAction.validateItemRef(app, sb, prefix, suffix, getName(), getDetail(), getErrorLabel(),
                LanguageManager.getMainString("NextItem_Err"), level);

        return sb.toString();
    }
}
