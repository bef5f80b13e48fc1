/*
 * Defines a table stored in a file, with its field layout, file name, sort key fields and version
 * set by parseParams. The first time execute runs in a session, it creates a RecordSet for the
 * table and caches it in session.recordSets under the item id. Every run then opens that record
 * set in file storage mode. The public dataSet is the layout that RecordMarkAction and
 * RecordNextAction read when they validate a ds reference.
 */
package app.flow;

import app.definition.Pair2;
import session.ClientSession;
import util.StringUtils;
import flow.UserAction;
import app.language.LanguageManager;
import util.IntBox;

import java.util.ArrayList;

public final class TableAction extends AppElement
{
  public TableAction(String id, String detail)
  {
    super(id, detail);
  }

  /**
   * Null until an sf parameter is parsed, then holds its value split on semicolons.
   */
  public String[] sortFields = null;
  public String fileName = "";
  /**
   * Starts as a FieldLayout built with 1 and is replaced by the fld parameter; a failed parse
   * leaves it null.
   */
  public FieldLayout dataSet = new FieldLayout(1);
  public String version;
    
  @Override
  public boolean execute(ClientSession session, UserAction app)
  {
    RecordSet rs;
    // The record set is cached per session by item id, so later runs reuse it and only reopen the
    // file.
    rs = session.recordSets.get(getId());
    if (rs == null)
    {
      rs = new RecordSet(this.dataSet);
      rs.baseName = this.fileName;
      rs.fileExt = "tab";
      rs.rootTable = this;
      // If key fields cannot be set, execute returns false before caching, so the next run builds
      // the record set again.
      if (!rs.setKeyFields(session, this.sortFields))
        return false;
      session.recordSets.put(getId(), rs);
    }
    // The file is opened on every run, even when the record set came from the cache.
    if (!rs.openFile(session, RecordSet.StorageMode.file))
      return false;
    // When a stop has been requested, execute returns true without moving to the next item.
    if (session.stopRequested)
      return true;
    session.appState.status = this.getNext();
    return true;
  }

  @Override
  public String getName()
  {
    return "Table";
  }

  @Override
  public String getParamSummary()
  {
    String summary = "";
    return summary;
  }

  @Override
  public boolean parseParams(ClientSession session, ArrayList<String> paramList)
  {
    for (int i = 0; i < paramList.size(); i++)
    {
      String param = paramList.get(i);
      int pos = param.indexOf(':');
      if (pos < 1 || pos == param.length() - 1)
        continue;
      String paramName = param.substring(0, pos).toLowerCase();
      String paramValue = param.substring(pos + 1);
      // fn, ver, fld, sf and next are matched lower-cased; for example sf:Name;Date gives the sort
      // fields Name and Date.
      if (paramName.equals("fn"))
        this.fileName = paramValue;
      else if (paramName.equals("ver"))
        this.version = paramValue;
      else if (paramName.equals("fld"))
      {
        // Any exception while parsing the layout becomes a null layout, and parseParams then
        // returns false without reading the remaining parameters.
        try
        {
          this.dataSet = FieldLayout.parse(session, paramValue);
        }
        catch (Exception e)
        {
          this.dataSet = null;
        }
        if (this.dataSet == null)
          return false;
      }
      else if (paramName.equals("sf"))
        this.sortFields = StringUtils.split(paramValue, ';');
      else if (paramName.equals("next"))
        this.next = AppElement.parseConnector(paramValue, "NextConnector");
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
    if (this.getFields().size() == 0)
      UserAction.appendValidationError(vMessages, appHeading, groupHeading, this.getName(), this.getId(), LanguageManager.getMainString("ValidErr_NoFieldsDefined"));
    else
    {
      if (this.sortFields != null && this.sortFields.length > 0)
      {
        int sortCount = this.sortFields.length;
        // matchCount holds one counter per layout field, indexed by the entry number that
        // lookupField returns.
        int[] matchCount = new int[this.getFields().size()];
        for (int col = 0; col < matchCount.length; col++)
          matchCount[col] = 0;
        IntBox entryNum = new IntBox();
        IntBox fileOffset = new IntBox();
        IntBox fieldType = new IntBox();
        IntBox fieldLength = new IntBox();
        for (int col = 0; col < sortCount; col++)
        {
          // Empty sort entries, such as the middle one in A;;B, are skipped.
          if (StringUtils.isEmpty(this.sortFields[col]))
            continue;
          if (!this.dataSet.lookupField(this.sortFields[col], entryNum, fieldLength, fileOffset, fieldType))
          {
            UserAction.appendValidationError(vMessages, appHeading, groupHeading, this.getName(), this.getId(), StringUtils.formatWithString(LanguageManager.getMainString("ValidErr_SortFieldNotExist"), this.sortFields[col]));
          }
          else
          {
            // The error is added only when a counter reaches exactly 2, so sf A;B;A;A reports A
            // once even though it appears three times.
            matchCount[entryNum.count]++;
            if (matchCount[entryNum.count] == 2)
              UserAction.appendValidationError(vMessages, appHeading, groupHeading, this.getName(), this.getId(), StringUtils.formatWithString(LanguageManager.getMainString("ValidErr_SortFieldMultiRef"), this.sortFields[col]));
          }
        }
      }
    }
    if (StringUtils.isEmpty(this.fileName))
      UserAction.appendValidationError(vMessages, appHeading, groupHeading, this.getName(), this.getId(), LanguageManager.getMainString("ValidErr_FileNameInvalid"));
    else
    {
      // The same message is used whether the file name is empty or findInvalidFileChar reports a
      // position.
      int badCharPos = StringUtils.findInvalidFileChar(this.fileName);
      if (badCharPos > -1)
        UserAction.appendValidationError(vMessages, appHeading, groupHeading, this.getName(), this.getId(), LanguageManager.getMainString("ValidErr_FileNameInvalid"));
    }
    UserAction.validateItemRef(app, vMessages, appHeading, groupHeading, this.getName(), this.getId(), this.getNext(), LanguageManager.getMainString("NextItem_Next"), level);
    return vMessages.toString();
  }

  /**
   * Returns null when no layout is set.
   */
  private ArrayList<TypedValue2> getFields()
  {
    return this.dataSet == null ? null : this.dataSet.fields;
  }

  private String getNext()
  {
    if (this.next == null)
      return "";
    return this.next.label;
  }

  private Pair2 next;
}
