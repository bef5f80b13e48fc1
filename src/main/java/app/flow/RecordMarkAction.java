/*
 * Sets the status character of the current record in a record set and writes the record back, then
 * moves to the next connector. The status comes from the st parameter when it is a single
 * character. Otherwise it comes from a formula that is parsed once and cached in the session's
 * appState handlers. execute resolves and checks the record set, works out the status, applies it
 * with setStatusPrefix and saves it with updateRecord, timing the run when metrics apply.
 * getValidationMessages checks that ds names a DownloadItem, QuerySource or TableAction, and
 * optionally one of its fields.
 */
package app.flow;

import android.util.Log;

import app.language.LanguageManager;
import flow.UserAction;
import app.definition.Pair2;
import app.core2.ActionType;
import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;
import session.ClientSession;
import util.ItemHolder;
import util.RefHolder;
import util.StringBox;
import util.StringBoxHolder;
import util.StringUtils;
import util.Stopwatch;
import formula.Formula;

import java.util.ArrayList;

public final class RecordMarkAction extends AppElement
{
  public RecordMarkAction(String id, String detail)
  {
    super(id, detail);
  }
    
  @Override
  public boolean execute(ClientSession session, UserAction app)
  {
    // When metrics apply, the stopwatch times the whole try block, and the finally clause logs and
    // records the time even on the early return-false paths.
    boolean metricsEnabled = shouldLogMetric(app);
    Stopwatch pstimer = new Stopwatch(metricsEnabled);
    
    try
    {
      StringBoxHolder recordSetName = new StringBoxHolder();
      StringBox indexName = new StringBox();
      RecordSet rs;
      char status;
      String formulaVal;
      // resolvePath turns the ds text into a record set and fills recordSetName and indexName; a
      // null result means the source could not be resolved.
      rs = RecordSet.resolvePath(session, this.sourceId, recordSetName, indexName);
      if (rs == null)
      {
        session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "InvalidRecSet"), this.sourceId));
        return false;
      }
      // A non-empty indexName means the path named an index, which is rejected with the same
      // invalid-record-set message.
      if (!StringUtils.isEmpty(indexName.text))
      {
        session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "InvalidRecSet"), this.sourceId));
        return false;
      }
      // The record set must be open and hold at least one record. Both checks use the
      // no-current-record message and return false.
      if (!rs.isOpen())
      {
        session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "NoCurrentRecordToUpdate"), this.sourceId));
        return false;
      }
      if (rs.recordCount < 1)
      {
        session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "NoCurrentRecordToUpdate"), this.sourceId));
        return false;
      }
      RefHolder formulaRef = new RefHolder();
      // A single-character st value is used as the status directly, with no formula evaluated.
      if (this.recordStatus.length() == 1)
      {
        formulaVal = this.recordStatus;
      }
      else
      {
        //evaluate the record status formula
        
        String cacheKey = getId() + "+s*";
        // The parsed formula is cached in appState.handlers under the item id plus +s*. For an id
        // of M1 the key is M1+s*, and later runs in the same session reuse that formula instead of
        // parsing again.
        if (session.appState.handlers.containsKey(cacheKey))
        {
          formulaRef.ref = session.appState.handlers.get(cacheKey);
        }
        else
        {
          Formula.parseReporting(session, app, this.recordStatus, null, formulaRef);
          session.appState.handlers.put(cacheKey, formulaRef.ref);
        }
        int fres;
        fres = formulaRef.ref.evaluate(session);
        if (fres != 0)
        {
          session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaStatusCharacter")));
          return false;
        }
        // The formula must yield exactly one character; a result such as AB, or an empty string,
        // is reported as bad status data.
        if (formulaRef.ref.getString().length() != 1)
        {
          session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "ValidErr_StatusCharBadData"), LanguageManager.getString(0, "FormulaStatusCharacter")));
          return false;
        }
        status = formulaRef.ref.getString().charAt(0);
        // A computed status of * is rejected with its own message.
        if (status == '*')
        {
          session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "ValidErr_StatusCharAllStatus"), LanguageManager.getString(0, "FormulaStatusCharacter")));
          return false;
        }
        formulaVal = formulaRef.ref.getString();        
      }
      // The status is applied before updateRecord. If the update fails, execute returns false and
      // appState.status is not moved to next.
      rs.setStatusPrefix(session, formulaVal);
      if (!rs.updateRecord(session))
        return false;
      session.appState.status = this.getNext();
    }
    finally
    {
      if(metricsEnabled)
      {
        long execTime = pstimer.elapsedMillis();
        Log.d("RecordMark", "Exec time is " + execTime);
        // The metrics record carries the unquoted detail text and the elapsed milliseconds as a
        // string.
        MetricsLoggerHelper.writeAppItemMetricsRecordToFile(ActionType.RecardMark, UserAction.unquote(getDetail()), null, null, String.valueOf(execTime), null);
      }
    }
    return true;
  }

  @Override
  public String getName()
  {
    return "RecordMark";
  }

  @Override
  public String getParamSummary()
  {
    String summary = String.format("Source ID [%s];Record Status [%s];", this.sourceId, this.recordStatus);
    return summary;
  }

  @Override
  public boolean parseParams(ClientSession session, ArrayList<String> paramList)
  {
    for (int i = 0; i < paramList.size(); i++)
    {
      String param = paramList.get(i);
      int pos = param.indexOf(':');
      // Entries with no name before the colon or no value after it are skipped; names are
      // lower-cased before matching.
      if (pos < 1 || pos == param.length() - 1)
        continue;
      String paramName = param.substring(0, pos).toLowerCase();
      String paramValue = param.substring(pos + 1);
      if (paramName.equals("ds"))
        this.sourceId = paramValue;
      else if (paramName.equals("st"))
        this.recordStatus = UserAction.unquote(paramValue);
      else if (paramName.equals("next"))
        this.next = AppElement.parseConnector(paramValue, "NextConnector");
      else if (paramName.equals("met"))
        this.metricEnabled = UserAction.parseYesNo(paramValue, true);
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
      // ds may be a bare item id or id.field. For example, Orders.Status looks up item Orders and
      // then its field Status.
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
        // Only these three item kinds supply a FieldLayout; any other item kind is reported as not
        // a data source.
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
        // A field part is checked only when ds contains a dot and the item supplied a layout. The
        // field must resolve and have type 3, or an error is added.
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
    // The status text is validated with false as the last flag, where RecordNextAction passes
    // true.
    UserAction.validateStatusCharNoResult(app, vMessages, appHeading, groupHeading, getName(), getDetail(), this.recordStatus, LanguageManager.getMainString("FormulaStatusCharacter"), false);
    UserAction.validateItemRef(app, vMessages, appHeading, groupHeading, getName(), getDetail(), getNext(), LanguageManager.getMainString("NextItem_Next"), level);
    return vMessages.toString();
  }

  private String getNext()
  {
    if (this.next == null)
      return "";
    return this.next.label;
  }

  private String sourceId;
  /**
   * Holds the unquoted st text, either one literal status character or formula text.
   */
  private String recordStatus;
  private Pair2 next;
}
