/*
 * Refreshes one named control through the session, optionally together with its header, and then
 * routes to the next item. parseParams reads the control's data source id, the header flag and the
 * next connector. getValidationMessages checks that the first form in the app has a control with
 * that id, and execute asks the session to refresh it.
 */
package app.flow;

import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import session.ClientSession;
import util.StringUtils;

import java.util.ArrayList;

/**
 * Define a "Refresh Control" step in the app definition.
 */
public final class RefreshControlStep extends AppElement {

  private String dataSource;
  private String label = "";

  private boolean refreshHeader = false;

  private Pair2 nextConnector;

  public RefreshControlStep(String id, String detail) {
    super(id, detail);
  }

  private String getNextTarget() {
    return (nextConnector == null) ? "" : nextConnector.label;
  }

  @Override
  public boolean execute(ClientSession session, UserAction app) {
    // Always set the next item ref to the next connector.

    if (!session.refreshControl(dataSource, refreshHeader)) {
      // On failure the error names the data source and the status is left unchanged, so the flow
      // does not advance.
      session.addError(StringUtils.formatWithString(LanguageManager.getString(0, "RefreshingControl"), dataSource));
      return false;
    }

    session.appState.status = getNextTarget();

    return true;
  }

  @Override
  public String getName() {
    return "RefreshControl";
  }

  @Override
  public String getParamSummary() {
    return label;
  }

  /**
   * Parse the params. Parses params from the definition.
   *
   * @param session - session context
   * @param params - list of params
   */
  @Override
  public boolean parseParams(ClientSession session, ArrayList<String> params) {
    try {
      // Load the parameters as a group
      for (int i = 0; i < params.size(); i++) {
        String param = params.get(i);
        int ix = param.indexOf(':');
        if (ix < 1 || ix == param.length() - 1) {
          continue;
        }
        // Only the first colon splits the parameter; keys are lowercased so "DTRFS" also matches.
        String key = param.substring(0, ix).toLowerCase();
        String value = param.substring(ix + 1);
        if (key.equals("dtrfs")) {
          // Stored verbatim with no unquoting, and used as the control id both by validation and
          // by execute.
          dataSource = value;
        } else if (key.equals("next")) {
          nextConnector = parseConnector(value, "NextConnector");
        } else if (key.equals("rh")) {
          refreshHeader = UserAction.parseYesNo(value, false);
        }
      }
    } catch (Exception e) {
      session.addError(e.getMessage());
      session.addError(StringUtils.formatPlaceholders(LanguageManager.getString(0, "LoadingItem2Param"), getName(), getId()));
      return false;
    }
    return true;
  }

  /**
   * Validate the parameters.
   */
  @Override
  public boolean parseMoreParams(ClientSession session, ArrayList<String> params) {
    return true;
  }

  /**
   * Get the validation error messages. Return the validation messages for a
   * step.
   */
  @Override
  public String getValidationMessages(UserAction app, String preSubsItemPath, String lastSubItemPath, int level) {
    StringBuilder errors = new StringBuilder();

    // Only the first FormScreen in the app is searched, so a control that exists only on a later
    // form is reported as unrecognised.
    FormScreen form = null;
    // Find the first form of the app
    for (int i = 0; i < app.items.size(); i++) {
      AppElement element = app.items.elementAt(i);
      if (element instanceof FormScreen) {
        form = (FormScreen) app.items.elementAt(i);
        break;
      }
    }

    if (form == null) {
      UserAction.appendValidationError(errors, preSubsItemPath, lastSubItemPath, getName(), getDetail(), LanguageManager.getMainString("ValidErr_UnrecogTarget"));
    } else {
      // A dataSource that was never set is passed as null and goes through the same lookup.
      if (form.getControl(dataSource) == null) {
        UserAction.appendValidationError(errors, preSubsItemPath, lastSubItemPath, getName(), getDetail(), LanguageManager.getMainString("ValidErr_UnrecogTarget"));
      }
    }

    UserAction.validateItemRef(app, errors, preSubsItemPath, lastSubItemPath, getName(), getDetail(), getNextTarget(), LanguageManager.getMainString("NextItem_Next"), level);

    return errors.toString();
  }
}
