/*
 * Calls session.sendRecords while the application loader is shown, then sets the session status to
 * its next connector's label. parseParams reads the connector and the metric flag from key:value
 * strings. getValidationMessages passes the connector label to UserAction.validateItemRef. When
 * metrics are on, execute records the elapsed time and the drop in session.queueCount across the
 * call as the number of rows.
 */
package app.flow;

import app.core2.ActionType;
import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;
import session.ClientSession;
import util.ServiceRegistry;

import java.util.ArrayList;

public final class QueueTransmitItem extends AppElement
{
  private Pair2 nextConnector;
  
  public QueueTransmitItem(String id, String detail)
  {
    super(id, detail);
  }
  
  private String getNextValue()
  {
    return null != nextConnector ? nextConnector.label : "";
  }
  
  @Override
  public boolean execute(ClientSession session, UserAction appDef)
  {
    boolean result = false;
    
    boolean shouldLog = shouldLogMetric(appDef);
    util.Stopwatch watch = new util.Stopwatch(shouldLog);
    // The queue size is sampled only when metrics are logged. The outer finally subtracts the size
    // after sending, so a queue of 10 that falls to 3 is recorded as 7 rows.
    int numPreRecords = shouldLog ? session.queueCount : 0;
    try
    {
      try
      {
        ServiceRegistry.applicationLoader.show();
        result = session.sendRecords();
        ServiceRegistry.applicationLoader.hideProgress();
      }
      catch (Exception e)
      {
        // An exception adds its message to the session and returns false without setting
        // appState.status. The outer finally still writes the metric.
        session.addError(e.getMessage());
        return false;
      }
      finally
      {
        ServiceRegistry.applicationLoader.hideProgress();
      }
      // The status moves to the next label whether sendRecords returned true or false, and that
      // result is what the caller receives.
      session.appState.status = getNextValue();
      return result;
    }
    finally
    {
      if (shouldLog)
      {
        long execTime = watch.elapsedMillis();
        int numPostRecords = session.queueCount;
        android.util.Log.d("QueueTransmit", "Exec time is " + execTime + "Number of rows is " + (numPreRecords - numPostRecords));
        MetricsLoggerHelper.writeAppItemMetricsRecordToFile(ActionType.QueueTransmit, "QueueTransmit", null, String.valueOf(numPreRecords - numPostRecords), String.valueOf(execTime), null);
      }
    }
  }

  @Override
  public String getName()
  {
    return "QueueTransmit";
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
      // Entries with no colon, a colon first (empty key) or a colon last (empty value) are
      // skipped. The key is lowercased but the value keeps its case, so "Next:Item5" sets the
      // connector from "Item5". Unknown keys are ignored, and a repeated key overwrites the
      // earlier one.
      if (sep < 1 || sep == fullParam.length() - 1) continue;
      String paramName = fullParam.substring(0, sep).toLowerCase();
      String paramValue = fullParam.substring(sep + 1);
      
      if (paramName.equals("next"))
        nextConnector = parseConnector(paramValue, "NextConnector");
      else if (paramName.equals("met"))
        metricEnabled = UserAction.parseYesNo(paramValue, true);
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

}
