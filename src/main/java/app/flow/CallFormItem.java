/*
 * Queues a form sub-app run. parseParams reads the form id into the inherited ssid, the version,
 * "parm" name/value pairs, the next connector and a transition name, and reports any exception as
 * a loading error. execute evaluates each parameter formula, caching parsed formulas in the
 * session's handler map under the item id plus the parameter name, then sets the payload and the
 * status, queues ssid as the pending app with a transition and runMode 'f'.
 */
package app.flow;

import java.util.ArrayList;
import java.util.Map;

import flow.UserAction;
import formula.Formula;
import app.language.LanguageManager;
import session.AppState;
import session.ClientSession;
import util.RefHolder;
import util.StringUtils;
import com.brinetia.mobileclient.ui.TransitionAnimations;

/**
 * Application step for running a form sub-app.
 */
public final class CallFormItem extends CallSubappItem {

  //============================================================================
  // Member Variables
  private static String transferKey = "trsn";

  /**
   * Defaults to "" when no "trsn" argument is given; passed to TransitionAnimations.transitionFor
   * in execute.
   */
  private String transferName = "";

  //============================================================================
  // Constructor
  public CallFormItem(String id, String detail) {
    super(id, detail);
  }

  //============================================================================
  // Public Methods
  //----------------------------------------------------------------------------
  // AppElement methods
  @Override public boolean execute(ClientSession theSession, UserAction theApp) {
    RefHolder r = new RefHolder();
    for (Map.Entry<String,String> param : parameters.entrySet()) {
      // Same cache key scheme as the business-rule item: id, "+", parameter name.
      String hkey = getId() + "+" + param.getKey();
      if (theSession.appState.handlers.containsKey(hkey)) {
        r.ref = theSession.appState.handlers.get(hkey);
      } else {
        Formula.parse(theApp, param.getValue(),null, r);
        theSession.appState.handlers.put(hkey, r.ref);
      }
      // A nonzero result shows an error naming the parameter and form id and returns false before
      // any session field is changed.
      if (r.ref.evaluate(theSession) != 0) {
        String[] msgParam = new String[] {param.getKey(), ssid};
        theSession.showError(StringUtils.formatPlaceholders(LanguageManager.getString(0,
            "EvalParameterErr"), msgParam));
        return false;
      }
     }
    AppState appState = theSession.appState;
    appState.payload = this;
    // The status is set to the next target before the form is entered; ssid is queued with
    // pending mode 'f'.
    appState.status = getNextTarget();
    theSession.pendingAppId = ssid;
    // The transition is looked up with the In direction for the configured transfer name.
    theSession.transition = TransitionAnimations.transitionFor(transferName, TransitionAnimations.Direction.In);
    theSession.runMode = 'f';
    return true;
  }

  @Override public String getName() {
    return "CallForm";
  }

  @Override
  public boolean parseParams(ClientSession theSession, ArrayList<String> theParms) {

    try {

        //extract each arg/value and assign appropriately
        for (int i = 0; i < theParms.size(); i++) {
            String arg = theParms.get(i);
            int pos = arg.indexOf(':');
            // Skips arguments with no colon, an empty key or an empty value.
            if (pos < 1 || pos == (arg.length() - 1))
                continue;
            String key = arg.substring(0, pos).toLowerCase();
            String val = arg.substring(pos + 1);

            if (key.equals("fid")) {
                ssid = val;
            } else if (key.equals("ver")) {
                version = val;
            } else if (key.equals("parm")) {
                // A "parm" value splits at its first semicolon, e.g. total;"5" gives name "total"
                // and the unquoted remainder; with no semicolon or an empty name the argument is
                // ignored.
                int ppos = val.indexOf(';');
                if (ppos > 0) {
                    String lhs = val.substring(0, ppos);
                    String rhs = UserAction.unquote(val.substring(ppos + 1));
                    parameters.put(lhs, rhs);
                }
            } else if (key.equals("next")) {
                nextConnector = parseConnector(val, "NextConnector");
            } else if (key.equals(transferKey)) {
                transferName = val;
            }
        }

        return true;
    }catch (Exception ex) {
        theSession.showError(ex.getMessage());
        String[] msgParam = new String[] {getName(), getId()};
        theSession.showError(StringUtils.formatPlaceholders(LanguageManager.getString(0,
                "LoadingItem2Param"), msgParam));

        return false;
    }

  }

}
