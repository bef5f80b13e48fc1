/*
 * Queues a business-rules sub-app run. parseParams reads the next connector, version and bridge
 * name, then hands the same argument list to the superclass. parseMoreParams indexes the inherited
 * connectors by their value. execute evaluates each parameter formula, caching each parsed formula
 * in the session's handler map, then stores this item as the payload, sets pendingAppId to the
 * bridge name and runMode to 'r'. selectConnector turns the session's outputValue into the next
 * status, falling back to the plain next connector.
 */
package app.flow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import flow.UserAction;
import app.definition.Pair2;
import formula.Formula;
import app.language.LanguageManager;
import session.ClientSession;
import util.IntBox;
import util.RefHolder;
import util.StringUtils;

/**
 * Item to call a business rules application.
 */
public class CallBusinessRuleItem extends CallSubappItem {

  //============================================================================
  // Member Variables
  private static String bridKey = "brid";

  /**
   * Set from the "brid" argument; execute uses it as the pending app id and names it in parameter
   * error messages.
   */
  private String bridgeName;
  private String versionName;
  protected Pair2 nextConnector2;
  /**
   * Connectors keyed by their value; filled by parseMoreParams and read by selectConnector and
   * validation.
   */
  private HashMap<String, Pair2> connectorsByName = new HashMap<String, Pair2>();
  private HashMap<String, VariableItem> formulasByName=new HashMap<>();
  private HashMap<String,RefHolder> resultsByName = new HashMap<>();


  //============================================================================
  // Constructor
  public CallBusinessRuleItem(String id, String detail) {
    super(id, detail);
  }

  //============================================================================
  // Public Methods
  //----------------------------------------------------------------------------
  // AppElement methods
  @Override
  public boolean execute(ClientSession theSession, UserAction theApp) {
    RefHolder r = new RefHolder();
    for (Map.Entry<String,String> param : parameters.entrySet()) {
      // Cache key made of item id and parameter name, e.g. item "B1" with parameter "amt" gives
      // "B1+amt", so each parameter is parsed once per app state and reused after that.
      String hkey = getId() + "+" + param.getKey();
      if (theSession.appState.handlers.containsKey(hkey)) {
        r.ref = theSession.appState.handlers.get(hkey);
      } else {
        // Parsing fills r.ref, which is stored under hkey so later runs skip the parse.
        Formula.parse(theApp, param.getValue(),null, r);
        theSession.appState.handlers.put(hkey, r.ref);
      }
      // Any nonzero evaluation result counts as failure: an error naming the parameter and bridge
      // is shown and nothing is queued.
      if (r.ref.evaluate(theSession) != 0) {
        String[] msgParam = new String[] {param.getKey(), bridgeName};
        theSession.showError(StringUtils.formatPlaceholders(LanguageManager.getString(0,
            "EvalParameterErr"), msgParam));
        return false;
      }
     }
    // Status is left as it is here; selectConnector is where this item sets it, from the sub-app's
    // outputValue.
    theSession.appState.payload = this;

    theSession.pendingAppId = bridgeName;
    theSession.runMode = 'r';
    return true;
  }

  @Override
  public String getName() {
    return "CallBusinessRule";
  }

  @Override
  public boolean parseParams(ClientSession theSession, ArrayList<String> theParms) {
    //extract each arg/value and assign appropriately
    for (int i=0; i<theParms.size(); i++) {
      String arg = theParms.get(i);
      int pos = arg.indexOf(':');
      // Skips arguments with no colon, an empty key (":x") or an empty value ("ver:").
      if (pos<1 || pos==(arg.length()-1))
        continue;
      // Keys are lowercased, so "BRID:x" and "brid:x" both set the bridge name.
      String key = arg.substring(0,pos).toLowerCase();
      String val = arg.substring(pos+1);
      if (key.equals("next")) {
        nextConnector2 = parseConnector(val, "NextConnector");
      } else if (key.equals("ver")) {
        versionName = val;
      } else  if (key.equals(bridKey)) {
        bridgeName = val;
      }
    }

    // The superclass parses the same list after the keys above have been read.
    super.parseParams(theSession, theParms);

    return true;
  }

  @Override
  public boolean parseMoreParams(ClientSession theSession, ArrayList<String> theParms) {
    super.parseMoreParams(theSession, theParms);

    for (Pair2 item : connectors) {
      String name = item.getValue();
      // When two connectors share a value, the first one wins.
      if (!connectorsByName.containsKey(name)) {
        connectorsByName.put(name, item);
      }
    }

    return true;
  }

  @Override
  public String getValidationMessages(UserAction theApp, String theStepName, String theBlockName, int level) {
    StringBuilder msg = new StringBuilder();
    IntBox parsePos = new IntBox();
    IntBox evalCategory = new IntBox();
    RefHolder result = new RefHolder();
    UserAction.validateItemRef(theApp, msg, theStepName, theBlockName, getName(), getDetail(),
        getNextTarget2(), LanguageManager.getMainString("NextItem_Next"), level);

    // Each named connector's label must resolve to an item, just as the next target must.
    for (Map.Entry<String, Pair2> item : connectorsByName.entrySet()) {
      UserAction.validateItemRef(theApp, msg, theStepName, theBlockName, getName(), getDetail(),
          item.getValue().label, item.getKey(), level);
    }

    return msg.toString();
  }

  @Override
  public void selectConnector(ClientSession theSession) {
    // E.g. outputValue "approved" matching a connector value makes its label the status; an
    // unmatched or empty value uses the next target.
    if (connectorsByName.containsKey(theSession.outputValue)) {
      Pair2 temp = connectorsByName.get(theSession.outputValue);
      theSession.appState.status = temp.label;
    } else {
      theSession.appState.status = getNextTarget2();
    }
    // Cleared so a stale value cannot pick a connector on a later call.
    theSession.outputValue = "";
  }

  //----------------------------------------------------------------------------
  // Non-public methods

  protected String getNextTarget2() {
    // An empty string when no next connector was parsed.
    return nextConnector2 == null ? "" : nextConnector2.label;
  }

}
