/*
 * Checks whether the server can be reached by pinging it under a temporarily changed client
 * timeout, then routes the flow to the true or false connector. parseParams reads the two
 * connectors and the ttc flag. execute performs the ping and records a text outcome in result,
 * which getParamSummary returns.
 */
package app.flow;

import flow.UserAction;
import app.definition.Pair2;
import app.license.ResultCode;
import app.language.LanguageManager;
import session.ClientSession;
import util.ServiceRegistry;

import java.util.ArrayList;

public final class IsConnectedAction extends AppElement
{
  public IsConnectedAction(String id, String detail)
  {
    super(id, detail);
  }

  /**
   * Set from the ttc parameter and passed to the ping for both of its flag arguments.
   */
  private boolean timeToConnect = false;
  @Override
  public boolean execute(ClientSession session, UserAction app)
  {
    StringBuilder message = new StringBuilder();
    // The session busy flag is saved and forced on for the ping, then put back to its earlier
    // value afterwards.
    boolean saveBusy = session.busy;
    session.busy = true;
    
    // The client's current timeout is saved before 5000 is applied for this ping, and is restored
    // once the ping returns.
    int currentTimeout = ServiceRegistry.syncServiceClient.getTimeoutSeconds();
    ServiceRegistry.syncServiceClient.setTimeout(5000);
    
    // On failure, message receives the text that is placed into result.
    ResultCode pingResult = session.pingServerForUser(timeToConnect, timeToConnect, message);
    
    ServiceRegistry.syncServiceClient.setTimeout(currentTimeout);
    session.busy = saveBusy;
    
    if (pingResult == ResultCode.OK)
    {
      this.result = String.format("IsConnected Ping Result [%s]", pingResult.getDescription());
      session.appState.status = this.getTrueNext();
    }
    else
    {
      this.result = String.format("IsConnected PerformPing failed: %s", message.toString());
      // After a failed ping the client timeout is also reset through resetTimeout, following the
      // restore above.
      ServiceRegistry.syncServiceClient.resetTimeout();
     //failed to connect
      session.appState.status = this.getFalseNext();
    }
    // A failed ping is a branch rather than an error, so execute returns true in both cases.
    return true;
  }
  
  @Override
  public String getName()
  {
    return "IsConnected";
  }

  @Override
  public String getParamSummary()
  { 
    return this.result;
  }

  @Override
  public boolean parseParams(ClientSession session, ArrayList<String> paramList)
  {
    for(int i = 0; i < paramList.size(); i++)
    {
      String param = paramList.get(i);
      int pos = param.indexOf(':');
      // Unlike the other flow items, any colon position is accepted here, so entries with an empty
      // name or value are still split and matched.
      if (pos > -1)
      {
        String paramName = param.substring(0, pos);
        String paramValue = param.substring(pos + 1);
        // Names are compared lower-cased; for ttc, parseYesNo is given false as its default.
        if (paramName.toLowerCase().equals("true"))
          this.trueNext = AppElement.parseConnector(paramValue, "TrueConnector");
        else if (paramName.toLowerCase().equals("false"))
          this.falseNext = AppElement.parseConnector(paramValue, "FalseConnector");
        else if(paramName.toLowerCase().equals("ttc"))
          this.timeToConnect = UserAction.parseYesNo(paramValue, false);

      }
    }
    return true;
  }

  @Override
  public boolean parseMoreParams(ClientSession session, ArrayList<String> paramList)
  {
    return true;
  }

  @Override
  public String getValidationMessages(UserAction app, String appHeading, String groupHeading, int level)
  {
    StringBuilder vMessages = new StringBuilder();
    UserAction.validateItemRef(app, vMessages, appHeading, groupHeading, this.getName(), this.getDetail(), this.getTrueNext(), LanguageManager.getMainString("NextItem_True"), level);
    UserAction.validateItemRef(app, vMessages, appHeading, groupHeading, this.getName(), this.getDetail(), this.getFalseNext(), LanguageManager.getMainString("NextItem_False"), level);
    return vMessages.toString();
  }

  private String getTrueNext()
  {
    if (this.trueNext == null)
      return "";
    return this.trueNext.label;
  }
  
  private String getFalseNext()
  {
    if (this.falseNext == null)
      return "";
    return this.falseNext.label;
  }

  private Pair2 trueNext;
  private Pair2 falseNext;
  /**
   * Empty until execute runs, then holds the text of the last ping outcome.
   */
  private String result = "";
}
