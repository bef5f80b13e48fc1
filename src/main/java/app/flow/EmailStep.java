/*
 * Builds an outgoing email as a queued transaction record from formulas in the app definition.
 * parseParams reads the raw expressions, flags and connectors. getValidationMessages then compiles
 * those expressions into the Formula fields that execute depends on, so it must run before
 * execute. execute evaluates each formula, asks for an electronic signature when needed, and packs
 * the fields and attachment ids into one delimited record with a tag header. It sends the record
 * at once if asked, then routes to the next or error item.
 */
package app.flow;

import com.brinetia.mobileclient.appmain.AppMain;
import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import app.license.Protocol;
import app.license.ServerVersion;
import formula.Formula;
import session.ClientSession;
import session.ErrorCode;
import util.IntBox;
import util.ServiceRegistry;
import util.RefHolder;
import util.SessionHolder;
import util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Define a "Email" step in the app definition.
 */
public final class EmailStep extends AppElement {

  /**
   * Keys are compared with the parameter key after it is lowercased, so each constant must be
   * lowercase to ever match.
   */
  private static String SUBJECT_KEY = "msubj";
  private static String BODY_KEY = "mbody";
  private static String PLAIN_KEY = "mhp";
  private static String IMMEDIATE_KEY = "msi";
  private static String HTML_KEY = "mhtm";
  private static String ATTACHMENT_KEY = "match";
  private static String TO_KEY = "mto";
  private static String CC_KEY = "mcc";
  private static String BCC_KEY = "mbcc";

  private String toExpression;
  private String ccExpression;
  private String bccExpression;
  private String subjectExpression;
  private String bodyExpression;

  /**
   * Set only in parseParams, from the server version, and never reset; when true every text field
   * is URL-encoded before it goes into the record.
   */
  private boolean encodeUrl;

  private Formula toFormula;
  private Formula ccFormula;
  private Formula bccFormula;
  private Formula subjectFormula;
  private Formula bodyFormula;

  private ArrayList<String> attachmentExpressions = new ArrayList<String>();
  private boolean plainPart = false;
  private boolean immediate = false;
  private boolean htmlBody = false;
  private boolean anonymous = false;
  /**
   * Holds compiled attachment formulas, filled only by getValidationMessages and only for
   * expressions that parse with the string type code; it can therefore be shorter than
   * attachmentExpressions.
   */
  private ArrayList<Formula> attachmentFormulas = new ArrayList<Formula>();

  /**
   * Connector labels name the item to run next; when a connector is absent its getter returns ""
   * instead.
   */
  private Pair2 nextConnector;
  private Pair2 errorConnector;

  public EmailStep(String id, String detail) {
    super(id, detail);
  }

  private String getNextTarget() {
    return (nextConnector == null) ? "" : nextConnector.label;
  }

  private String getErrorTarget() {
    return (errorConnector == null) ? "" : errorConnector.label;
  }

  /**
   * Returns null or empty input unchanged; otherwise it edits only paths under the service base
   * URL.
   */
  private String stripDomainSuffix(String path) {

    if (StringUtils.isEmpty(path))
      return path;

    // For a path under the base URL this drops everything from the last '.' on, so
    // "<base>/docs/photo.jpg" becomes "<base>/docs/photo"; other paths pass through untouched.
    if (path.startsWith(ServiceRegistry.baseUrl.getUrl())) {
      int i = path.lastIndexOf('.');
      if (i >= 0)
        path = path.substring(0, i);
    }

    return path;
  }

  private String encodeField(String data) throws UnsupportedEncodingException {
    // Every delimiter character is removed from the value because the record joins fields with
    // that character; a stray one would shift all later fields.
    String dataToEncode = data.replaceAll(String.valueOf(Protocol.delimiterChar()), "");  
    if (encodeUrl)
      return URLEncoder.encode(dataToEncode, "UTF-8");
    else
      return dataToEncode;
  }
  
  @Override
  public boolean execute(ClientSession session, UserAction app) {

    // Resolve the to field

    SessionHolder rf = new SessionHolder();
    // The one holder rf is reused for every formula, so each result in rf.session.text has to be
    // read right after its own evaluation, before the next one overwrites it.
    String to = "";
    // toFormula is dereferenced with no null check, so this expects getValidationMessages to have
    // compiled a non-empty recipient expression.
    if (toFormula.evaluateWithResult(session, rf) != 0) {
      session.addError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaRecipients")));
      return false;
    } else {
      try {
        to = encodeField(rf.session.text);
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }

    String subject = "";
    // Subject and body are optional; a missing formula leaves the field "" and is not an error.
    if (subjectFormula != null && subjectFormula.evaluateWithResult(session, rf) != 0) {
      session.addError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaSubject")));
      return false;
    } else if (subjectFormula != null) {
      try {
        subject = encodeField(rf.session.text);
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }

    String body = "";
    if (bodyFormula != null && bodyFormula.evaluateWithResult(session, rf) != 0) {
      session.addError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaBody")));
      return false;
    } else if (bodyFormula != null) {
      try {
        body = encodeField(rf.session.text);
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }      
    }

    ArrayList<String> attachments = new ArrayList<String>();
    for (int i = 0; i < attachmentFormulas.size(); i++) {
      // The first attachment formula that fails aborts the whole step; nothing has been queued yet
      // at this point.
      if (attachmentFormulas.get(i).evaluateWithResult(session, rf) != 0) {
        session.addError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaAttachment")));
        return false;
      } else {
        attachments.add(stripDomainSuffix(rf.session.text));
      }
    }

    String cc = "";
    // Cc and bcc are gated on the expression text, not on the formula field, so a non-empty
    // expression expects the formula to be compiled.
    if (!StringUtils.isEmpty(ccExpression)) {
      if (ccFormula.evaluateWithResult(session, rf) != 0) {
        session.addError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaCC")));
        return false;
      } else {
        try {
          cc = encodeField(rf.session.text);
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
      }
    }
    String bcc = "";
    if (!StringUtils.isEmpty(bccExpression)) {
      if (bccFormula.evaluateWithResult(session, rf) != 0) {
        session.addError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaBCC")));
        return false;
      } else {
        try {
          bcc = encodeField(rf.session.text);
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
      }
    }
    
    // This runs after all formulas evaluate but before anything is stored, so a cancelled
    // signature leaves no record and no attachment group. With an error connector the step returns
    // true and routes there; without one it fails.
    if (!anonymous
      && session.isCurrentUserSecure()
      && !session.requestElectronicSignature()) {
      session.appState.setError(ErrorCode.AuthenticationFailed, LanguageManager.getMainString("AuthenticationCanceledError"));
      if (errorConnector == null) {
        session.addError(session.appState.getErrorMessage());
        return false;
      }
      session.appState.status = getErrorTarget();
      return true;
    }
    
    if (attachments.size() > 0) {
      // Attachments go into a session user group keyed by this step's id. They are read back just
      // below and then removed, so the group lasts only for this call.
      session.addUserGroup(getId(), attachments);
    }

    char delim = Protocol.delimiterChar();
    // Layout: to, subject, body, plainPart, cc, bcc, htmlBody, each followed by the delimiter,
    // with booleans written as "true"/"false". The attachment ids go last.
    String recData =
      to + delim +
      subject + delim +
      body + delim +
      String.valueOf(plainPart) + delim +
      cc + delim +
      bcc + delim +
      String.valueOf(htmlBody) + delim;
    
    StringBuffer idsBuff = new StringBuffer();
    ArrayList<String> ids = session.getUserGroups(getId());
    // Ids are joined with ';', so ["a","b"] becomes "a;b"; a null group adds nothing.
    if (ids != null) {
      for (int i = 0; i < ids.size(); i++) {
        if (idsBuff.length() > 0)
          idsBuff.append(';');
        idsBuff.append(ids.get(i));
      }
    }
    recData+=idsBuff.toString();
    
    session.removeUserGroup(getId());
      
    // Produces "TYPE:E|SITM:<id>|SENV:<environment>|SVER:<version>|SPRO:<protocol>|".
    String tagData = String.format("%s%c%c%c", "TYPE", ':', 'E', '|') +
    		String.format("%s%c%s%c", "SITM", ':', getId(),
    				'|') +
    		String.format("%s%c%s%c", "SENV", ':', session.environment, '|') +
    		String.format("%s%c%s%c", "SVER", ':', session.version, '|') +
    		String.format("%s%c%s%c", "SPRO", ':', session.protocol, '|');
    // If the record cannot be stored the step fails and the status is left alone. A failed
    // immediate send only flushes the error log; the step still succeeds, because the record stays
    // queued.
    if (session.addTransRecordText(0,tagData,recData, null)) {  
      if (immediate) {
        if (!session.sendRecords())
          session.flushErrorLog();
      }
    } else {
      return false;
    }

    session.appState.status = getNextTarget();

    return true;
  }

  @Override
  public String getName() {
    return "Email";
  }

  @Override
  public String getParamSummary() {
    return "";
  }

  /**
   * Parse the params. Parses params from the definition.
   *
   * @param session - session context
   * @param params - list of params
   */
  @Override
  public boolean parseParams(ClientSession session, ArrayList<String> params) {

    // Parms as a group
    for (int i = 0; i < params.size(); i++) {
      String param = params.get(i);
      int ix = param.indexOf(':');
      // A parameter is skipped when it has no colon, has an empty key (":x"), or has an empty
      // value ("mto:"); only the first colon splits it, so values may hold colons.
      if (ix < 1 || ix == param.length() - 1) {
        continue;
      }
      // Locale.US keeps the lowercasing stable, so "MTO:..." still matches TO_KEY.
      String key = param.substring(0, ix).toLowerCase(Locale.US);
      String value = param.substring(ix + 1);
      if (key.equals(TO_KEY)) {
        toExpression = UserAction.unquote(value);
      } else if (key.equals(CC_KEY)) {
        ccExpression = UserAction.unquote(value);
      } else if (key.equals(BCC_KEY)) {
        bccExpression = UserAction.unquote(value);
      } else if (key.equals(SUBJECT_KEY)) {
        subjectExpression = UserAction.unquote(value);
      } else if (key.equals(BODY_KEY)) {
        bodyExpression = UserAction.unquote(value);
      } else if (key.equals(PLAIN_KEY)) {
        plainPart = UserAction.parseYesNo(value, false);
      } else if (key.equals(IMMEDIATE_KEY)) {
        immediate = UserAction.parseYesNo(value, false);
      } else if (key.equals(HTML_KEY)) {
        htmlBody = UserAction.parseYesNo(value, false);
      } else if (key.equals(ATTACHMENT_KEY)) {
        // The attachment value is split on ';' with quotes respected, and each part is unquoted.
        // An exception is only printed, drops the rest of that list, and does not make parsing
        // fail.
        java.util.ArrayList<String> vals;
        try {
          vals = flow.UserAction.splitQuoted(value, ';');
          for (int j = 0; j < vals.size(); j++) {
            attachmentExpressions.add(flow.UserAction.unquote(vals.get(j)));
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else if (key.equals("next")) {
        nextConnector = parseConnector(value, "NextConnector");
      } else if (key.equals("errnext")) {
        errorConnector = parseConnector(value, "OnErrorConnector");
      } else if (key.equals("anon")) {
        anonymous = UserAction.parseYesNo(value, false);
      }
    }
    
    // encodeUrl turns on only for servers newer than the named version.
    if (Protocol.serverVersion.isNewerThan(ServerVersion.MEPServerVersion9_0_ToSP3)) {
      encodeUrl = true;
    }
    return true;
  }

  /**
   * Validate the parameters of the step.
   */
  @Override
  public boolean parseMoreParams(ClientSession session, ArrayList<String> params) {
    return false;
  }

  /**
   * Get the validation error messages for a step.
   */
  @Override
  public String getValidationMessages(UserAction app, String preSubsItemPath, String lastSubItemPath, int level) {
    StringBuilder errors = new StringBuilder();
    RefHolder argForm = new RefHolder();
    IntBox errorCharPos = new IntBox();
    IntBox tokenLen = new IntBox();
    
    // Cleared first so that running validation again does not stack duplicate attachment formulas.
    attachmentFormulas.clear();
    
    if (StringUtils.isEmpty(toExpression)) {
      UserAction.appendValidationError(errors, preSubsItemPath, lastSubItemPath, getName(), getDetail(), LanguageManager.getMainString("ValidErr_RecipientNotDefined"));
    } else {
      // Each expression compiles into the shared holder argForm. Type code 1 is required, and the
      // error text reports it as a string. The position boxes are filled but not reported here.
      if (Formula.parseInternal(app, toExpression, null, argForm, errorCharPos, tokenLen) != 0) {
        UserAction.appendValidationError(errors, preSubsItemPath, lastSubItemPath, getName(), getDetail(), LanguageManager.getMainString("FormulaRecipients"));
      } else if (argForm.ref.getType() != 1) {
        UserAction.appendValidationError(errors, preSubsItemPath, lastSubItemPath, getName(), getDetail(),
            StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), LanguageManager.getMainString("FormulaRecipients"), LanguageManager.getMainString("TypeString")));
      }
      // The holder's formula is assigned after the checks whatever their outcome, and execute
      // evaluates whatever is stored.
      toFormula = argForm.ref;
    }
    if (!StringUtils.isEmpty(ccExpression)) {
      if (Formula.parseInternal(app, ccExpression, null, argForm, errorCharPos, tokenLen) != 0) {
        UserAction.appendValidationError(errors, preSubsItemPath, lastSubItemPath, getName(), getDetail(), LanguageManager.getMainString("FormulaCC"));
      } else if (argForm.ref.getType() != 1) {
        UserAction.appendValidationError(errors, preSubsItemPath, lastSubItemPath, getName(), getDetail(),
            StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), LanguageManager.getMainString("FormulaCC"), LanguageManager.getMainString("TypeString")));
      }
      ccFormula = argForm.ref;
    }
    if (!StringUtils.isEmpty(bccExpression)) {
      if (Formula.parseInternal(app, bccExpression, null, argForm, errorCharPos, tokenLen) != 0) {
        UserAction.appendValidationError(errors, preSubsItemPath, lastSubItemPath, getName(), getDetail(), LanguageManager.getMainString("FormulaBCC"));
      } else if (argForm.ref.getType() != 1) {
        UserAction.appendValidationError(errors, preSubsItemPath, lastSubItemPath, getName(), getDetail(),
            StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), LanguageManager.getMainString("FormulaBCC"), LanguageManager.getMainString("TypeString")));
      }
      bccFormula = argForm.ref;
    }
    if (!StringUtils.isEmpty(subjectExpression)) {
      if (Formula.parseInternal(app, subjectExpression, null, argForm, errorCharPos, tokenLen) != 0) {
        UserAction.appendValidationError(errors, preSubsItemPath, lastSubItemPath, getName(), getDetail(), LanguageManager.getMainString("FormulaSubject"));
      } else if (argForm.ref.getType() != 1) {
        UserAction.appendValidationError(errors, preSubsItemPath, lastSubItemPath, getName(), getDetail(),
            StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), LanguageManager.getMainString("FormulaSubject"), LanguageManager.getMainString("TypeString")));
      }
      subjectFormula = argForm.ref;
    }
    if (!StringUtils.isEmpty(bodyExpression)) {
      if (Formula.parseInternal(app, bodyExpression, null, argForm, errorCharPos, tokenLen) != 0) {
        UserAction.appendValidationError(errors, preSubsItemPath, lastSubItemPath, getName(), getDetail(), LanguageManager.getMainString("FormulaBody"));
      } else if (argForm.ref.getType() != 1) {
        UserAction.appendValidationError(errors, preSubsItemPath, lastSubItemPath, getName(), getDetail(),
            StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), LanguageManager.getMainString("FormulaBody"), LanguageManager.getMainString("TypeString")));
      }
      bodyFormula = argForm.ref;
    }
    for (int i = 0; i < attachmentExpressions.size(); i++) {
      if (Formula.parseInternal(app, attachmentExpressions.get(i), null, argForm, errorCharPos, tokenLen) != 0) {
        UserAction.appendValidationError(errors, preSubsItemPath, lastSubItemPath, getName(), getDetail(), LanguageManager.getMainString("FormulaAttachment"));
      } else if (argForm.ref.getType() != 1) {
        UserAction.appendValidationError(errors, preSubsItemPath, lastSubItemPath, getName(), getDetail(),
            StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), LanguageManager.getMainString("FormulaAttachment"), LanguageManager.getMainString("TypeString")));
      } else {
        // Only attachments that parse and have the string type are kept for execute.
        attachmentFormulas.add(argForm.ref);
      }
    }

    // Both connectors are checked; a missing connector is checked as the empty target "".
    UserAction.validateItemRef(app, errors, preSubsItemPath, lastSubItemPath, getName(), getDetail(), getNextTarget(), LanguageManager.getMainString("NextItem_Next"), level);
    UserAction.validateItemRef(app, errors, preSubsItemPath, lastSubItemPath, getName(), getDetail(), getErrorTarget(), LanguageManager.getMainString("NextItem_Err"), level);

    return errors.toString();
  }
}
