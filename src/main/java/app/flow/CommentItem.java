/*
 * A flow element that does no work. Executing it returns true without changing the session or
 * setting appState.status, so it sets no next item. Both parse methods accept any parameters, and
 * validation reports nothing. Only its name, "Comment", tells it apart from other elements.
 */
package app.flow;

import flow.UserAction;
import session.ClientSession;

import java.util.ArrayList;

public final class CommentItem extends AppElement
{
  public CommentItem(String id, String detail)
  {
    super(id, detail);
  }
  
  @Override
  public boolean execute(ClientSession session, UserAction appDef)
  {
    return true;
  }

  @Override
  public String getName()
  {
    return "Comment";
  }
  
  @Override
  public String getParamSummary()
  {
    return "";
  }

  @Override
  public boolean parseParams(ClientSession session, ArrayList<String> paramStrings)
  {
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
    return "";
  }

}
