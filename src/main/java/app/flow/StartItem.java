/*
 * Entry element of a flow. execute does nothing but set the session status to the label of the
 * next connector. parseParams reads only the "next" key, and getValidationMessages passes that
 * label to UserAction.validateItemRef.
 */
package app.flow;

import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import session.ClientSession;

import java.util.ArrayList;

public class StartItem extends AppElement
{
  private Pair2 nextConnector;
  
  public StartItem(String id, String detail)
  {
    super(id, detail);
  }

  @Override
  public boolean execute(ClientSession session, UserAction appDef)
  {
    // The connector is read through getNextValue, so a missing "next" parameter yields "".
    session.appState.status = getNextValue();
    return true;
  }

  @Override
  public String getName()
  {
    return "Start";
  }
  
  @Override
  public String getParamSummary()
  {
    return "";
  }

  @Override
  public boolean parseParams(ClientSession session, ArrayList<String> paramStrings)
  {
    for (int i = 0; i < paramStrings.size(); ++i)
    {
      String fullParam = paramStrings.get(i);
      int sep = fullParam.indexOf(':');
      // Entries with no colon, an empty key or an empty value are skipped, and keys match in
      // lowercase. When "next" appears more than once, the last entry wins.
      if (sep < 1 || sep == fullParam.length() - 1) continue;
      String paramName = fullParam.substring(0, sep).toLowerCase();
      String paramValue = fullParam.substring(sep + 1);
      
      if (paramName.equals("next"))
        nextConnector = parseConnector(paramValue, "NextConnector");
    }
    
    return true;
  }

  @Override
  public boolean parseMoreParams(ClientSession session, ArrayList<String> paramStrings)
  {
    return true;
  }
  
  @Override
  public String getValidationMessages(UserAction appDef,
      String procName, String procType, int level)
  {
    StringBuilder results = new StringBuilder();
    
    UserAction.validateItemRef(appDef, results, procName, procType, getName(),
        getDetail(), getNextValue(), LanguageManager.getMainString("NextItem_Next"), level);
    
    return results.toString();
  }
  
  /**
   * Protected so subclasses can reuse the label. An unset connector gives "".
   */
  protected String getNextValue()
  {
    return null != nextConnector ? nextConnector.label : "";
  }
}
