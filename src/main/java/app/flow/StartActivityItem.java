/*
 * Marks the start of an activity for metrics. execute sets an activity id on MetricsLoggerHelper,
 * optionally evaluates two data formulas, writes a StartActivity metric and moves the flow to the
 * next connector. The "ids" parameter picks how the id is obtained: "pr" evaluates the formula
 * given by "pactid", and "sg" generates a new GUID. getValidationMessages compiles the activity,
 * data1 and data2 formulas into the RefHolder fields that execute reads, so it must run first. The
 * trace text built during execute is what getParamSummary returns.
 */
package app.flow;

import app.cache.SessionTracer;
import app.core2.EventCategory;
import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;
import formula.Formula;
import session.ClientSession;
import util.IntBox;
import util.RefHolder;
import util.ServiceRegistry;
import util.SessionHolder;
import util.StringUtils;

import java.util.ArrayList;

public class StartActivityItem extends AppElement
{
  private String eventType;
  /**
   * Holds the pactid formula text after parsing. execute replaces it with the evaluated or
   * generated id, and getValidationMessages parses whatever text it holds at that time.
   */
  private String activityGuid;
  protected String data1;
  protected String data2;
  
  private RefHolder activityFormula;
  private RefHolder data1Formula;
  private RefHolder data2Formula;
  
  private Pair2 nextConnector;
  
  /**
   * Filled only when Application tracing is active.
   */
  private StringBuilder log = new StringBuilder();
  
  public StartActivityItem(String id, String detail)
  {
    super(id, detail);
  }

  @Override
  public boolean execute(ClientSession session, UserAction appDef)
  {
    boolean shouldLog = shouldLogMetric(appDef);
    // Cleared before any early return, so a run that fails leaves an empty summary.
    log.setLength(0);
    // resolve or generate the activity GUID
    SessionHolder sh = new SessionHolder();
    if (!StringUtils.isEmpty(eventType)) {
      if (eventType.equals("pr")) {
        // A non-zero result adds an error and returns false before any action id or metric is
        // written.
        int res = activityFormula.ref.evaluateWithResult(session, sh);
        if (res != 0) {
          session.addError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaEventID")));
          return false;
        }
        activityGuid = sh.session.text;
      } else if (eventType.equals("sg")) {
        // "sg" produces a fresh id on every run, just as "pr" re-evaluates its formula each time.
        activityGuid = ServiceRegistry.logger.newGuid("N");
      }
    }
    
    // When no id was obtained, the setter is skipped and the helper keeps whatever action id it
    // already had.
    if (null != activityGuid)
      MetricsLoggerHelper.setActionId(activityGuid);
    
    String data1Text = null;
    String data2Text = null;
    // The data formulas are evaluated only when metrics are logged; with metrics off, both texts
    // stay null in the trace. The same SessionHolder is reused, so each text is read straight
    // after its own evaluation.
    if (shouldLog) {
      if (null != data1Formula && null != data1Formula.ref) {
        int res = data1Formula.ref.evaluateWithResult(session, sh);
        if (res != 0) {
          session.addError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaData1")));
          return false;
        }
        data1Text = sh.session.text;
      }
      
      if (null != data2Formula && null != data2Formula.ref) {
        int res = data2Formula.ref.evaluateWithResult(session, sh);
        if (res != 0) {
          session.addError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaData2")));
          return false;
        }
        data2Text = sh.session.text;
      }
      
      // A data field without a compiled formula is passed as null. The method is protected so
      // subclasses can change what gets written.
      sendMetric(data1Text, data2Text);
    }
    
    
    // The trace shows the helper's current action id, which can come from an earlier element when
    // this run set none.
    if (session.logger.isCategoryActive(SessionTracer.TraceCategory.Application))
        log.append(StringUtils.formatPlaceholders(" Activity GUID: {0} data1: {1}, data2: {2}", MetricsLoggerHelper.getActionId(),data1Text, data2Text));
    
    session.appState.status = getNextValue();
    return true;
  }

  @Override
  public String getName()
  {
    return "StartActivity";
  }
  
  @Override
  protected String getParamSummary()
  {
    return log.toString();
  }

  @Override
  public boolean parseParams(ClientSession session, ArrayList<String> paramStrings)
  {
    try
    {
      for (int i = 0; i < paramStrings.size(); ++i)
      {
        String fullParam = paramStrings.get(i);
        int sep = fullParam.indexOf(':');
        if (sep < 1 || sep == fullParam.length() - 1) continue;
        String paramName = fullParam.substring(0, sep).toLowerCase();
        String paramValue = fullParam.substring(sep + 1);
        
        if (paramName.equals("ids"))
        {
          eventType = paramValue;
        }
        else if (paramName.equals("pactid") && !StringUtils.isEmpty(eventType) && eventType.equals("pr"))
        {
          activityGuid = UserAction.unquote(paramValue);
        }
        else if (paramName.equals("dt1"))
          data1 = UserAction.unquote(paramValue);
        else if (paramName.equals("dt2"))
          data2 = UserAction.unquote(paramValue);
        else if (paramName.equals("met"))
          metricEnabled = UserAction.parseYesNo(paramValue, true);
        else if (paramName.equals("next"))
          nextConnector = parseConnector(paramValue, "NextConnector");
      }
      
      return true;
    }
    catch (Exception e)
    {
      session.addError(e.getMessage());
      session.addError(StringUtils.formatPlaceholders(
          LanguageManager.getString(0, "LoadingItem2Param"),
          new String[] {getName(), getId()}));
      return false;
    }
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
    StringBuilder errors = new StringBuilder();
    IntBox errorLine = new IntBox();
    IntBox errorChar = new IntBox();
    
    // event type field
    if ("pr".equals(eventType))
    {
      if (activityGuid == null)
      {
        // A missing activity formula is reported as formula error code 1, with the error positions
        // still at their initial values.
        UserAction.appendFormulaError(errors, procName,
            procType, getName(), getDetail(), LanguageManager.getMainString("FormulaActivityGUID"), 1,
              activityGuid, errorLine.count, errorChar.count);
      }
      else
      {
        // check activity ID / GUID
        activityFormula = new RefHolder();
        int errorCode = Formula.parseInternal(appDef, activityGuid,
          null, activityFormula, errorLine, errorChar);
        if (0 != errorCode)
        {
          UserAction.appendFormulaError(errors, procName,
              procType, getName(), getDetail(), LanguageManager.getMainString("FormulaActivityGUID"), errorCode,
              activityGuid, errorLine.count, errorChar.count);
        }
        else
        {
          if (activityFormula.ref.getType() != 1)
          {
            UserAction.appendValidationError(errors, procName,
                procType, getName(), getDetail(), StringUtils.formatPlaceholders(
                    LanguageManager.getMainString("ValidErr_FormulaResWrongType"), new String[]{LanguageManager.getMainString("FormulaActivityGUID"), LanguageManager.getMainString("TypeString")}));
          }
        }
      }
    }
    else if (!"sg".equals(eventType))
    {
      UserAction.appendValidationError(errors, procName,
          procType, getName(), getDetail(), StringUtils.formatPlaceholders(
          LanguageManager.getMainString("ValidErr_FormulaResWrongType"), new String[]{LanguageManager.getMainString("FormulaActivityGUID"), LanguageManager.getMainString("TypeString")}));
    }
    
    // check data1 (not required)
    if (!StringUtils.isEmpty(data1))
    {
      // check data1 formula
      data1Formula = new RefHolder();
      int errorCode = Formula.parseInternal(appDef, data1,
        null, data1Formula, errorLine, errorChar);
      // Error code 1 is not reported; the formula is taken from appDef.valueHolder instead. Any
      // other non-zero code adds a formula error, and a successful parse must have result type 1.
      if (errorCode == 1)
        data1Formula.ref = appDef.valueHolder.ref;
      else if (0 != errorCode)
      {
        UserAction.appendFormulaError(errors, procName,
            procType, getName(), getDetail(), LanguageManager.getMainString("FormulaStartActData1"), errorCode,
            data1, errorLine.count, errorChar.count);
      }
      else
      {
        if (data1Formula.ref.getType() != 1)
        {
          UserAction.appendValidationError(errors, procName,
              procType, getName(), getDetail(), StringUtils.formatPlaceholders(
              LanguageManager.getMainString("ValidErr_FormulaResWrongType"), new String[]{LanguageManager.getMainString("FormulaStartActData1"), LanguageManager.getMainString("TypeString")}));
        }
      }
    }
    
    // check data2 (not required)
    if (!StringUtils.isEmpty(data2))
    {
      // check data2 formula
      data2Formula = new RefHolder();
      int errorCode = Formula.parseInternal(appDef, data2,
        null, data2Formula, errorLine, errorChar);
      // data2 follows the same three outcomes as data1.
      if (errorCode == 1)
        data2Formula.ref = appDef.valueHolder.ref;
      else if (0 != errorCode)
      {
        UserAction.appendFormulaError(errors, procName,
            procType, getName(), getDetail(), LanguageManager.getMainString("FormulaStartActData2"), errorCode,
            data2, errorLine.count, errorChar.count);
      }
      else
      {
        if (data2Formula.ref.getType() != 1)
        {
          UserAction.appendValidationError(errors, procName,
              procType, getName(), getDetail(), StringUtils.formatPlaceholders(
              LanguageManager.getMainString("ValidErr_FormulaResWrongType"), new String[]{LanguageManager.getMainString("FormulaStartActData2"), LanguageManager.getMainString("TypeString")}));
        }
      }
    }
    

    UserAction.validateItemRef(appDef, errors, procName, procType, getName(),
        getDetail(), getNextValue(), LanguageManager.getMainString("NextItem_Next"), level);
    
    return errors.toString();
  }
  
  public String getNextValue()
  {
    return null != nextConnector ? nextConnector.label : "";
  }
  
  /**
   * Called only from execute and only when metrics are logged, after both data formulas evaluated
   * successfully.
   */
  protected void sendMetric(String data1Text, String data2Text)
  {
    MetricsLoggerHelper.writeMetricsRecordToFile(EventCategory.ELEMENT, "StartActivity", "StartActivity", data1Text, data2Text, null);
  }

}
