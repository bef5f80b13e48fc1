/*
 * Counts the records of a data source that match a status character and a filter formula. The
 * count is stored as a number in a session attribute, and the flow then moves to the next
 * connector. parseParams reads the source path, count variable, status, filter, connector and
 * metric flag. getValidationMessages checks these against the application definition and compiles
 * the filter into filterFormula, which execute later hands to countRecords. The status is either a
 * literal single character or a formula whose compiled form is cached per element id in the
 * session's handlers map.
 */
package app.flow;

import app.core2.ActionType;
import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;
import formula.Formula;
import session.ClientSession;
import util.IntBox;
import util.ItemHolder;
import util.RefHolder;
import util.StringBox;
import util.StringBoxHolder;
import util.StringUtils;

import java.util.ArrayList;

public final class RecordCountItem extends AppElement
{
  private String dataSource;
  private String countVar;
  private String status;
  private String filter;
  /**
   * Rebuilt at the start of every execute and returned by getParamSummary; it stays empty until
   * the first run.
   */
  private String summary = "";
  
  private Pair2 nextConnector;
  /**
   * Assigned only in getValidationMessages, so validation must run before execute for countRecords
   * to receive a compiled filter.
   */
  RefHolder filterFormula = new RefHolder();
  
  public RecordCountItem(String id, String detail)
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
    boolean shouldLog = shouldLogMetric(appDef);
    util.Stopwatch watch = new util.Stopwatch(shouldLog);
    StringBox summaryBox = new StringBox();
    StringBoxHolder expandedSourceHolder = new StringBoxHolder();
    // For example, dataSource "Dl1.Lines" and status "*" give "Source ID [Dl1.Lines];Record Status
    // [*];".
    summary = StringUtils.formatPlaceholders("Source ID [{0}];Record Status [{1}];", dataSource, status);
    long execResult = 0;
    try
    {
      RecordSet records = RecordSet.resolvePath(session, dataSource, expandedSourceHolder, summaryBox);
      // A source that is not open counts as empty: the count variable is set to 0.0 instead of an
      // error being reported.
      if (!records.isOpen())
      {
        session.appState.attributes.put(countVar, new Double((double)0));
      }
      else
      {
        // get the record status char
        char statusChar = '?';
        RefHolder statusHolder = new RefHolder();
        // A one-character status is used as is, so "*" counts with '*' directly. Anything longer
        // is treated as a formula and evaluated on each run.
        if (status.length() == 1) {
          statusChar = status.charAt(0); //state of status is static
        } else {
          //status is dynamic or unknown. Resolve - report if it's out of range
          Object nextRef = session.appState.handlers.get(getId());
          if (nextRef != null) {
            statusHolder.ref = (Formula)nextRef;
          } else {
            Formula.parse(appDef, status, null, statusHolder);
            session.appState.handlers.put(getId(), statusHolder.ref);
          }
          int res = statusHolder.ref.evaluate(session);
          // A non-zero evaluation code, or a result that is not exactly one character, adds an
          // error and returns false. In that case neither the count variable nor the status is
          // changed, and the finally block still logs a count of 0.
          if (res != 0) {
            session.addError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaStatusCharacter")));
            return false;
          }
          if (statusHolder.ref.getString().length() != 1) {
            session.addError(StringUtils.formatWithString(LanguageManager.getString(0, "ValidErr_StatusCharBadData"), LanguageManager.getString(0, "FormulaStatusCharacter")));
            return false;
          }
          // For a formula status, the evaluated character is appended to the summary, for example
          // " Count Result [A];" after the source and status parts.
          summary = StringUtils.formatPlaceholders("{0} Count Result [{1}];", summary, statusHolder.ref.getString());
          statusChar = statusHolder.ref.getString().charAt(0);
        }
        execResult = records.countRecords(statusChar, filterFormula.ref);
        // The count is stored as a Double and replaces any earlier value of the variable.
        session.appState.attributes.put(countVar, new Double((double)execResult));
      }
      
      session.appState.status = getNextValue();
      return true;
    }
    finally
    {
      if (shouldLog)
      {
        long execTime = watch.elapsedMillis();
        android.util.Log.d("RecordCount", "Exec time is " + execTime);
        MetricsLoggerHelper.writeAppItemMetricsRecordToFile(ActionType.RecordCount, UserAction.unquote(getDetail()), null, String.valueOf(execResult), String.valueOf(execTime), null);
      }
    }
  }

  @Override
  public String getName()
  {
    return "RecordCount";
  }
  
  @Override
  public String getParamSummary()
  {
    return summary;
  }

  @Override
  public boolean parseParams(ClientSession session, ArrayList<String> paramStrings)
  {
    for (int i = 0; i < paramStrings.size(); ++i)
    {
      String fullParam = paramStrings.get(i);
      int sep = fullParam.indexOf(':');
      // Entries with no colon, an empty key or an empty value are skipped, and keys are compared
      // in lowercase. A repeated key overwrites the earlier value, and unmatched keys are ignored.
      if (sep < 1 || sep == fullParam.length() - 1) continue;
      String paramName = fullParam.substring(0, sep).toLowerCase();
      String paramValue = fullParam.substring(sep + 1);
      
      if (paramName.equals("ds"))
        dataSource = paramValue;
      else if (paramName.equals("cv"))
        countVar = paramValue;
      else if (paramName.equals("st"))
        status = UserAction.unquote(paramValue);
      else if (paramName.equals("fltr"))
        filter = UserAction.unquote(paramValue);
      else if (paramName.equals("next"))
        nextConnector = parseConnector(paramValue, "NextConnector");
      else if (paramName.equals("met"))
        metricEnabled = UserAction.parseYesNo(paramValue, true);
    }
    
    // After parsing, the status is never empty, so the length check in execute always sees at
    // least one character.
    if (StringUtils.isEmpty(status))
      status = String.valueOf('*');
    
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
    IntBox errorStart = new IntBox();
    IntBox errorLength = new IntBox();
    FieldLayout srcRecords = null;
    
    // source
    if (StringUtils.isEmpty(dataSource))
    {
      UserAction.appendValidationError(results, procName, procType, getName(),
          getDetail(), LanguageManager.getMainString("ValidErr_DataSourceNotDefined"));
    }
    else
    {
      // Only the part before the first '.' names the source item. For "Dl1.Lines", item "Dl1" is
      // looked up, and "Lines" is resolved below as a field of its data set.
      int delim = dataSource.indexOf('.');
      String srcName = delim == -1 ? dataSource : dataSource.substring(0, delim);
      AppElement srcItem = appDef.items.findById(srcName);
      
      if (null == srcItem)
      {
        UserAction.appendValidationError(results, procName, procType, getName(),
            getDetail(), LanguageManager.getMainString("ValidErr_DataSourceUnrecognized"));
      }
      else
      {
        // Only download, query and table elements supply a dataSet. Any other item type is
        // reported as not being a data source and skips the field check.
        if (srcItem instanceof DownloadItem)
          srcRecords = ((DownloadItem) srcItem).dataSet;
        else if (srcItem instanceof QuerySource)
          srcRecords = ((QuerySource)srcItem).dataSet;
        else if (srcItem instanceof TableAction)
          srcRecords = ((TableAction)srcItem).dataSet;
        else
          UserAction.appendValidationError(results, procName, procType, getName(),
            getDetail(), LanguageManager.getMainString("ValidErr_DataSourceNotDataSource"));
      }
      // With a dotted path, the named field must resolve in the source layout and its node type
      // must be 3. Otherwise one of the two source errors is added.
      if (null != srcRecords && delim > -1)
      {
        ItemHolder nodeHolder = new ItemHolder();
        if (!srcRecords.resolveField(dataSource.substring(delim + 1), nodeHolder))
          UserAction.appendValidationError(results, procName, procType, getName(),
            getDetail(), LanguageManager.getMainString("ValidErr_DataSourceUnrecognized"));
        else if (nodeHolder.item.type != 3)
          UserAction.appendValidationError(results, procName, procType, getName(),
            getDetail(), LanguageManager.getMainString("ValidErr_DataSourceNotDataSource"));
      }
    }
    
    // count variable
    if (StringUtils.isEmpty(countVar))
    {
      UserAction.appendValidationError(results, procName, procType, getName(),
          getDetail(), LanguageManager.getMainString("ValidErr_CountVarNotDefined"));
    }
    else
    {
      AppElement countItem = appDef.items.findById(countVar);
      if (null == countItem)
      {
        UserAction.appendValidationError(results, procName, procType, getName(),
            getDetail(), LanguageManager.getMainString("ValidErr_CountVarNotExist"));
      }
      else
      {
        if (countItem instanceof VariableItem)
        {
          // A variable item is accepted only when its dataType is 2. Any other element kind gets a
          // message naming the variable and parameter kinds as the allowed ones.
          if (((VariableItem)countItem).dataType != 2)
          UserAction.appendValidationError(results, procName, procType, getName(),
              getDetail(), LanguageManager.getMainString("ValidErr_CountVarNotNumber"));
        }
        else
          UserAction.appendValidationError(results, procName, procType, getName(),
              getDetail(), StringUtils.formatPlaceholders(
              LanguageManager.getMainString("ValidErr_CountVarWrongItem"), new String[]{VariableItem.kindName(), ParameterItem.kindName()}));
      }
    }
    
    // status char
    UserAction.validateStatusCharNoResult(appDef, results, procName, procType,
        getName(), getDetail(), status, LanguageManager.getMainString("FormulaStatusCharacter"), true);
    
    // filter formula
    if (StringUtils.isEmpty(filter))
    {
      // With no filter, the constant formula "1" is compiled so that filterFormula still receives
      // a formula. Its parse result is not checked.
      Formula.parseInternal(appDef, "1", null, filterFormula, errorStart, errorLength); //default case
    }
    else
    {
      // A parse failure is reported with its code and error position. A formula that parses but
      // whose result type is not 2 is reported as having the wrong type.
      int errorCode = Formula.parseInternal(appDef, filter, null, filterFormula, errorStart, errorLength);
      if (0 != errorCode)
      {
        UserAction.appendFormulaError(results, procName, procType, getName(),
            getDetail(), LanguageManager.getMainString("FormulaFilter"), errorCode, filter, errorStart.count, errorLength.count);
      }
      else if (2 != filterFormula.ref.getType())
      {
        UserAction.appendValidationError(results, procName, procType, getName(),
            getDetail(), StringUtils.formatPlaceholders(
                LanguageManager.getMainString("ValidErr_FormulaResWrongType"), new String[]{LanguageManager.getMainString("FormulaFilter"), LanguageManager.getMainString("TypeNumber")}));
      }
    }
    
    UserAction.validateItemRef(appDef, results, procName, procType, getName(),
        getDetail(), getNextValue(), LanguageManager.getMainString("NextItem_Next"), level);
    
    return results.toString();
  }

}
