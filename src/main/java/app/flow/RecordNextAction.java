/*
 * Moves a record set's cursor to the next record matching a status character. The flow goes to
 * next when a record is found and to the no-data connector otherwise. The status is the st
 * parameter when that is one character, which includes the default *. Otherwise it is the
 * single-character result of a formula that is parsed once and cached in appState handlers. The c
 * parameter picks the cursor type passed to findNext; metrics timing and ds validation follow the
 * same pattern as RecordMarkAction.
 */
package app.flow;

import android.util.Log;

import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import formula.Formula;
import session.ClientSession;
import util.RefHolder;
import util.StringBox;
import util.StringBoxHolder;
import util.StringUtils;
import util.Stopwatch;
import util.ItemHolder;
import app.core2.ActionType;
import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;

import java.util.ArrayList;

public final class RecordNextAction extends AppElement
{
  public RecordNextAction(String id, String detail)
  {
    super(id, detail);
  }
    
  @Override
  public boolean execute(ClientSession session, UserAction app)
  {
    // The finally clause records elapsed time whenever metrics apply, including on the paths that
    // return early.
    boolean metricsEnabled = shouldLogMetric(app);
    Stopwatch pstimer = new Stopwatch(metricsEnabled);
    
    try
    {
      StringBox indexName = new StringBox();
      RecordSet rs;
      char status;
      RefHolder formulaRef = new RefHolder();
      StringBoxHolder recordSetName = new StringBoxHolder();
      
      rs = RecordSet.resolvePath(session, this.sourceId, recordSetName, indexName);
  
      if (rs == null)
      {
        session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "InvalidRecSet"), this.sourceId));
        return false;
      }
      // A path naming an index, shown by a non-empty indexName, is rejected as an invalid record
      // set.
      if (!StringUtils.isEmpty(indexName.text))
      {
        session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "InvalidRecSet"), this.sourceId));
        return false;
      }
    
      // A record set that is not open counts as having no data. The flow goes to the no-data
      // connector and execute returns true instead of reporting an error.
      if (!rs.isOpen())
      {
       session.appState.status = this.getNoDataNext();
        return true;
      }
    
      // With the default recordStatus of *, or any other one-character st value, no formula is
      // evaluated.
      if (this.recordStatus.length() == 1)
      {
        status = this.recordStatus.charAt(0);
      }
      else
      {
        // evaluate formula
      
        String cacheKey = getId() + "+s*";
        // The parsed formula is kept in appState.handlers under the item id plus +s*, for example
        // R1+s*, so it is parsed only on the first run in a session.
        if (session.appState.handlers.containsKey(cacheKey))
        {
          formulaRef.ref = session.appState.handlers.get(cacheKey);
        }
        else
        {
          Formula.parseReporting(session, app, this.recordStatus, null, formulaRef);
          session.appState.handlers.put(cacheKey, formulaRef.ref);
        }
        int fres = formulaRef.ref.evaluate(session);
        if (fres != 0)
        {
          session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaStatusCharacter")));
          return false;
        }
      
        // The formula result must be exactly one character, which becomes the status; unlike
        // RecordMarkAction, a * result is not rejected here.
        if (formulaRef.ref.getString().length() != 1)
        {
          session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "ValidErr_StatusCharBadData"), LanguageManager.getString(0, "FormulaStatusCharacter")));
          return false;
        }
        status = formulaRef.ref.getString().charAt(0);
      }
    
      RecordSet.ResultCode res;
      // findNext searches using cursorType and the status character.
      res = rs.findNext(session, this.cursorType, status);
      // found goes to next and notFound to the no-data connector. fileError makes execute return
      // false. Any other result leaves appState.status unchanged and returns true.
      switch (res)
      {
        case found: session.appState.status = this.getNext(); break;
        case notFound: session.appState.status = this.getNoDataNext(); break;
        case fileError: return false;
        default: break;
      }
    }
    finally
    {
      if(metricsEnabled)
      {
        long execTime = pstimer.elapsedMillis();
        Log.d("RecordNext", "Exec time is " + execTime);
        MetricsLoggerHelper.writeAppItemMetricsRecordToFile(ActionType.RecordNext, UserAction.unquote(getDetail()), null, null, String.valueOf(execTime), null);
      }
    }
    return true;
  }

  @Override
  public String getName()
  {
    return "RecordNext";
  }

  @Override
  public String getParamSummary()
  {
    // cursorType is boxed to fill the %d placeholder.
    String summary = String.format("Source Id[%s];Record Status[%s];Cursor Type [%d];", this.sourceId, this.recordStatus, Integer.valueOf(this.cursorType));
    return summary;
  }

  @Override
  public boolean parseParams(ClientSession session, ArrayList<String> paramList)
  {
    for (int i = 0; i < paramList.size(); i++)
    {
      String param = paramList.get(i);
      int pos = param.indexOf(':');
      // Entries with an empty name or value are skipped; names are lower-cased before matching.
      if (pos < 1 || pos == param.length() - 1)
        continue;
      String paramName = param.substring(0, pos).toLowerCase();
      String paramValue = param.substring(pos + 1);
      if (paramName.equals("ds"))
        this.sourceId = paramValue;
      else if (paramName.equals("c"))
      {
        // c:b selects cursor type 0 and c:n selects type 1. Any other value keeps the current
        // setting, which starts at 0.
        if (paramValue.equals("b"))
          this.cursorType = 0;
        else if (paramValue.equals("n"))
          this.cursorType = 1;
      }
      else if (paramName.equals("st"))
        this.recordStatus = UserAction.unquote(paramValue);
      else if (paramName.equals("next"))
        this.next = AppElement.parseConnector(paramValue, "NextConnector");
      else if (paramName.equals("nodnext"))
        this.noDataNext = AppElement.parseConnector(paramValue, "NoDataConnector");
      else if (paramName.equals("met"))
        this.metricEnabled= UserAction.parseYesNo(paramValue, true);
        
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
    if (StringUtils.isEmpty(this.sourceId))
      UserAction.appendValidationError(vMessages, appHeading, groupHeading, getName(), getDetail(), LanguageManager.getMainString("ValidErr_DataSourceNotDefined"));
    else
    {
      AppElement tableObj = null;
      String sourceRef;
      // ds is split at the first dot into an item id and an optional field name; for example
      // Orders.Status gives Orders and Status.
      int dotPos = this.sourceId.indexOf('.');
      if (dotPos == -1)
        sourceRef = this.sourceId;
      else
        sourceRef = this.sourceId.substring(0, dotPos);
      tableObj = app.items.findById(sourceRef);
      FieldLayout fmt = null;
      if (tableObj == null)
      {
        UserAction.appendValidationError(vMessages, appHeading, groupHeading, getName(), getDetail(), LanguageManager.getMainString("ValidErr_DataSourceUnrecognized"));
      }
      else
      {
        // DownloadItem, QuerySource and TableAction items supply the FieldLayout; other kinds are
        // reported as not a data source.
        if (tableObj instanceof DownloadItem)
        {
          DownloadItem tbl = (DownloadItem)tableObj;
          fmt = tbl.dataSet;
        }
        else if (tableObj instanceof QuerySource)
        {
          QuerySource qry = (QuerySource)tableObj;
          fmt = qry.dataSet;
        }
        else if (tableObj instanceof TableAction)
        {
          TableAction t = (TableAction)tableObj;
          fmt = t.dataSet;
        }
        else
          UserAction.appendValidationError(vMessages, appHeading, groupHeading, getName(), getDetail(), LanguageManager.getMainString("ValidErr_DataSourceNotDataSource"));
      }
      if (fmt != null)
      {
        // With a field part, the field must resolve in the layout and have type 3, or an error is
        // added.
        if (dotPos > -1)
        {
          ItemHolder fld = new ItemHolder();
          if (!fmt.resolveField(this.sourceId.substring(dotPos + 1), fld) )
            UserAction.appendValidationError(vMessages, appHeading, groupHeading, getName(), getDetail(), LanguageManager.getMainString("ValidErr_DataSourceUnrecognized"));
          else if (fld.item.type != 3)
            UserAction.appendValidationError(vMessages, appHeading, groupHeading, getName(), getDetail(), LanguageManager.getMainString("ValidErr_DataSourceNotDataSource"));
        }
      }
    }
    // Status text is validated with true as the last flag, where RecordMarkAction passes false.
    UserAction.validateStatusCharNoResult(app, vMessages, appHeading, groupHeading, getName(), getDetail(), this.recordStatus, LanguageManager.getMainString("FormulaStatusCharacter"), true);
    UserAction.validateItemRef(app, vMessages, appHeading, groupHeading, getName(), getDetail(), getNext(), LanguageManager.getMainString("NextItem_Next"), level);
    // Both connectors are validated; an unset one is checked as an empty label.
    UserAction.validateItemRef(app, vMessages, appHeading, groupHeading, getName(), getDetail(), getNoDataNext(), LanguageManager.getMainString("NextItem_NoData"), level);
    return vMessages.toString();
  }

  private String getNext()
  {
    if (this.next == null)
      return "";
    return this.next.label;
  }
  
  private String getNoDataNext()
  {
    if (this.noDataNext == null)
      return "";
    return this.noDataNext.label;
  }

  private String sourceId;
  private int cursorType = 0;
  /**
   * Defaults to the single character *, so execute takes the literal path when no st parameter is
   * given.
   */
  private String recordStatus = String.valueOf('*');
  private Pair2 next;
  private Pair2 noDataNext;
}
