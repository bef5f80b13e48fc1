/*
 * Runs a parameterised sub-application call as one flow step. parseParams reads "name:value"
 * arguments into the target id (ssid), version, parameter formulas, next and error connectors and
 * a transition name. execute then evaluates every parameter formula against the session. Each
 * parsed formula is cached in the session's handlers map, so later runs skip parsing. Only when
 * every formula succeeds does execute hand control over by setting the session's pending
 * transition, payload, status, pending app id, run mode and version. parseParams must therefore
 * run before execute.
 */
package app.flow;

import com.brinetia.mobileclient.ui.TransitionAnimations;

import java.util.ArrayList;
import java.util.Map;

import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import formula.Formula;
import session.ClientSession;
import util.RefHolder;
import util.StringUtils;

public class CallWireItem extends CallSubappItem {
    /**
     * The argument name is lower-cased before it is compared, so "trsn", "TRSN" and "Trsn" all
     * select the transition name.
     */
    private static String PARAM_KEY = "trsn";
    /**
     * If no trsn argument is given, this empty name is what execute passes to transitionFor.
     */
    private String transitionName = "";
    private Pair2 errorConnector;

    public CallWireItem(String id, String detail) {
        super(id, detail);
    }

    @Override
    public boolean execute(ClientSession sess, UserAction appDef) {
        // One holder is shared by all parameters; each iteration overwrites its ref, either from
        // the cache or from a fresh parse.
        RefHolder resultObj = new RefHolder();

        for (Map.Entry<String, String> formula : parameters.entrySet()) {
            // The cache key joins the item id and the parameter name, e.g. id "W1" and parameter
            // "qty" give "W1+qty", so the same parameter name in different items never collides.
            String key = getId() + '+' + formula.getKey();
            if (sess.appState.handlers.containsKey(key)) {
                resultObj.ref = sess.appState.handlers.get(key);
            } else {
                Formula.parse(appDef, formula.getValue(), null, resultObj);
                sess.appState.handlers.put(key, resultObj.ref);
            }

            // A non-zero evaluation result stops at the first failing parameter and reports its
            // name and the target id. The remaining parameters are not evaluated and no session
            // hand-off field is changed.
            if (resultObj.ref.evaluate(sess) != 0) {
                String[] subst = new String[]{formula.getKey(), this.ssid};
                sess.showError(StringUtils.formatPlaceholders(LanguageManager.getString(0, "EvalParameterErr"), subst));
                return false;
            }
        }

        // Reached only after every parameter has evaluated to zero; the entry transition is
        // resolved by name with the inward direction.
        sess.pendingTransition = TransitionAnimations.transitionFor(this.transitionName, TransitionAnimations.Direction.In);
        sess.appState.payload = this;
        sess.appState.status = this.getNextTarget();
        sess.pendingAppId = this.ssid;
        // 'w' marks the session as running this kind of call; pendingAppId tells it which target
        // to start.
        sess.runMode = 'w';
        sess.currentVersion = this.version;
        return true;
    }

    @Override
    public String getName() {
        return "CallWire";
    }

    @Override
    public boolean parseParams(ClientSession sess, ArrayList<String> args) {
        try {
            boolean hasVersion = false;
            for (String arg : args) {
                // p >= 1 requires a non-empty name and p != length-1 requires a non-empty value,
                // so "abc", ":x" and "wid:" are all skipped silently.
                int p = arg.indexOf(':');
                if (p >= 1 && p != arg.length() - 1) {
                    String nameTok = arg.substring(0, p).toLowerCase();
                    String value = arg.substring(p + 1);
                    if (nameTok.equals("wid")) {
                        this.ssid = value;
                    } else if (nameTok.equals("ver")) {
                        this.version = value;
                        hasVersion = true;
                    } else {
                        String paramName;
                        if (nameTok.equals("parm")) {
                            int q = value.indexOf(';');
                            // For "parm:qty;Price*2" the name is "qty" and the formula text is
                            // unquote("Price*2"). A value with no ';' or a leading ';' is ignored.
                            if (q > 0) {
                                paramName = value.substring(0, q);
                                String formulaText = value.substring(q + 1);
                                formulaText = UserAction.unquote(formulaText);
                                this.parameters.put(paramName, formulaText);
                            }
                        } else if (nameTok.equals("next")) {
                            this.nextConnector = parseConnector(value, "NextConnector");
                        } else if (nameTok.equals("errnext")) {
                            this.errorConnector = parseConnector(value, "OnErrorConnector");
                        } else if (nameTok.equals(PARAM_KEY)) {
                            this.transitionName = value;
                        }
                    }
                }
            }

            // Without a ver argument the session's default version is used, so execute always has
            // a version to hand on.
            if (!hasVersion) {
                this.version = sess.defaultVersion;
            }

            return true;
        } catch (Exception ex) {
            // Any exception raised during parsing is reported twice: first its own message, then a
            // loading error that names this item type and id.
            sess.showError(ex.getMessage());
            String[] subst = new String[]{this.getName(), this.getId()};
            sess.showError(StringUtils.formatPlaceholders(LanguageManager.getString(0, "LoadingItem2Param"), subst));
            return false;
        }
    }
    /**
     * Returns the errnext connector's label, or an empty string when no errnext argument was
     * parsed.
     */
    public String getErrorName() {
        return errorConnector == null ? "" : errorConnector.label;
    }
}
