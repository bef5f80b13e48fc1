/*
 * Deletes a file from local storage as one step in an application flow, taking the path from a
 * string formula. getValidationMessages parses the fn text into the formula holder, and execute
 * evaluates that holder, so execute relies on the parse having run first. execute turns
 * backslashes into slashes and checks the joined path with FileStore.isSafePath. It then
 * normalizes the path, strips any local-storage prefix and deletes the file. parseParams supplies
 * the file-name text and the next connector.
 */
package app.flow;

import flow.UserAction;
import app.definition.Pair2;
import app.drawing.FileStore;
import app.cache.SessionTracer;
import app.cache.StorageLocation;
import app.language.LanguageManager;
import formula.Formula;
import session.ClientSession;
import session.ErrorCode;
import util.IntBox;
import util.RefHolder;
import util.SessionHolder;
import util.StringBox;
import util.StringUtils;

import java.util.ArrayList;

public final class DeleteFileAction extends AppElement
{
  public DeleteFileAction(String id, String detail)
  {
    super(id, detail);
  }

  
  @Override
  public boolean execute(ClientSession session, UserAction app)
  {
    // evaluate formula
    
    SessionHolder finalSession = new SessionHolder();
    // The formula's result goes into finalSession. A non-zero return code counts as an evaluation
    // failure: it is reported and execute returns false.
    int fres = formula.ref.evaluateWithResult(session, finalSession);
    if (fres != 0)
    {
      session.reportError(StringUtils.formatWithString(LanguageManager.getMainString("EvalFormulaErr"), LanguageManager.getMainString("FormulaSourcePath")));
      return false;
    }
  
    
    String file = finalSession.session.text;
    // Backslashes become forward slashes so the joins and prefix checks below see one separator;
    // for example a\b.txt becomes a/b.txt.
    file = StringUtils.replaceAll2(file,"\\","/");
 
              
    // The next connector is set before the path checks, so both the unsafe-path branch and a
    // completed delete continue to the same next item.
    session.appState.status = getNext();
        
  
    // the target path is checked against the root directory before anything is deleted
    String baseDir = StringUtils.isEmpty(session.deviceHandler.getLocalFilePath()) ? StringUtils.joinPaths(session.appDir, session.deviceHandler.getLocalFilePath()) : session.deviceHandler.getLocalFilePath();
    // destfile is built only for the safety check; the delete below works on the normalized
    // relative file, not on destfile.
    String destfile = StringUtils.joinPaths(baseDir, file);
    if (!FileStore.isSafePath(destfile))
    {
      // An unsafe path is not treated as a failure. The error code and message are stored on
      // appState, a warning is traced, and execute returns true, so the flow moves on without
      // deleting anything.
      session.appState.setError(ErrorCode.DestPathDirError, LanguageManager.getMainString("DestPathDirError"));
      session.appState.status = this.getNext();
      session.logger.traceFormatted(SessionTracer.TraceCategory.Operations, "WARNING [%f] %s processing application element [%s]", session.appState.getErrorCode(), session.appState.getErrorMessage(), this.getId());
      return true;
    }
    // normalizePath works on the relative file text. A null result is reported as an invalid file
    // and makes execute return false.
    String tofile = FileStore.normalizePath(file);
    if (tofile == null)
    {
      session.reportError(StringUtils.formatWithString(LanguageManager.getMainString("EvalFormulaErr"), LanguageManager.getMainString("FileInvalid")));
      return false;
    }
    else
    {
      // If the normalized path begins with the local file path, that prefix is removed so
      // deleteFile receives a path relative to local storage. For example, with a local path of
      // /data/app/, the value /data/app/notes.txt becomes notes.txt.
      if (tofile.startsWith(session.deviceHandler.getLocalFilePath()))
        tofile = tofile.substring(session.deviceHandler.getLocalFilePath().length());
    }
  
    // The delete is issued against StorageLocation.LOCAL, and execute returns true after it.
    FileStore.deleteFile(tofile, StorageLocation.LOCAL);

        return true;
    
  }

  
  @Override
  public String getName()
  {
    return "DeleteFile";
  }

  @Override
  public String getParamSummary()
  {
   
    return result.text;
  }

  @Override
  public boolean parseParams(ClientSession session, ArrayList<String> paramList)
  {
    // Each parameter has the form name:value, split at the first colon. Names are lower-cased, so
    // FN and fn match, and unknown names are ignored.
    for(int i = 0; i < paramList.size(); i++)
    {
      String param = paramList.get(i);
      int pos = param.indexOf(':');
      
      // A colon position of at least 1 requires a non-empty name, and a colon not at the end
      // requires a non-empty value, so entries like :x or fn: are skipped.
      if ( pos >= 1 && pos != param.length() - 1)
      {
        
        String paramName = param.substring(0, pos).toLowerCase();
        String paramValue = param.substring(pos + 1);
          if (paramName.equals("fn"))
          {
          // The file name is kept as unquoted formula text and is only turned into a formula
          // during validation.
          this.fileName = UserAction.unquote(paramValue);           
          }
          else if (paramName.equals("next"))
          {
            next = AppElement.parseConnector(paramValue, "NextConnector");
          }
        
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
    
      // for DeleteFile validate filename formula
      
      IntBox badTokenStart = new IntBox();
      IntBox badTokenLen = new IntBox();
        
      // An empty file name is reported without any formula parse taking place.
      if (StringUtils.isEmpty(fileName))
        UserAction.appendValidationError(vMessages, appHeading, groupHeading, this.getName(), this.getDetail(), LanguageManager.getMainString("ValidErr_FileNameInvalid"));
      else
      {
        // Validate syntax and typing
        int fres = Formula.parseInternal(app, fileName, null, formula, badTokenStart, badTokenLen);
        // parseInternal fills formula. On a non-zero result it also fills the bad token's start
        // and length, which go into the formula error message.
        if (fres != 0)
          UserAction.appendFormulaError(vMessages, appHeading, groupHeading, this.getName(), this.getDetail(), LanguageManager.getMainString("FormulaFileName"),
              fres, fileName, badTokenStart.count, badTokenLen.count);
        else if (formula.ref.getType() != 1)
        {
          // A formula that parses but whose type is not 1 is reported as a wrong result type, with
          // the file-name label and the TypeString label filled into the placeholders.
          String[] phs = {LanguageManager.getMainString("FormulaFileName"), LanguageManager.getMainString("TypeString")};
          UserAction.appendValidationError(vMessages, appHeading, groupHeading, this.getName(), this.getDetail(),
              StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), phs));
        }
      }
      // The next connector is checked whether or not the file name was valid; an unset connector
      // is checked as an empty label.
      UserAction.validateItemRef(app, vMessages, appHeading, groupHeading, this.getName(), this.getDetail(),
          this.getNext(), LanguageManager.getMainString("NextItem_Next"), level);
    
    return vMessages.toString();
  }

  /**
   * Returns the next connector's label, or an empty string when parseParams saw no next parameter.
   */
  private String getNext()
  {
    if (this.next == null)
      return "";
    return this.next.label;
  }

  private Pair2 next;
  private String fileName = "";
  private StringBox result = new StringBox();
  /**
   * Filled with the parsed file-name formula in getValidationMessages; execute evaluates its ref.
   */
  private RefHolder formula = new RefHolder();
}
