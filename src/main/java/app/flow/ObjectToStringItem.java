/*
 * Serializes the current record of a named result-set item to XML or JSON and stores the string in
 * a named variable. parseParams reads the source, target, format, namespace, connectors and
 * metrics flag. getValidationMessages parses the namespace text into namespaceFormula for non-JSON
 * formats, and execute evaluates that formula when building XML. execute extracts the record's
 * values through XmlMapper, builds the string, stores it under the target name and routes to the
 * next connector, while lookup or conversion failures route to the error connector. When metrics
 * are on, a record with the result length is written in the finally block, whichever way execute
 * ends.
 */
package app.flow;

import com.brinetia.mobileclient.appmain.AppMain;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

import app.core2.ActionType;
import flow.UserAction;
import app.definition.Pair2;
import app.drawing.XmlMapper;
import formula.Formula;
import app.language.LanguageManager;
import session.ClientSession;
import util.IntBox;
import util.RefHolder;
import util.SessionHolder;
import util.StringUtils;
import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;

/*
src		The name of the existing resultset item to be mapped to a string result in XML or JSON format.
t		The name of the variable that receives the result string.
fmt		XML or JSON, the content type of the result.
ns		Optional namespace formula, used only with the XML output format.

<ObjectToString src="" t="" fmt=""/>
*/
public class ObjectToStringItem extends AppElement {

  //============================================================================
  // Member Variables
  private Pair2 nextConnector;
  private Pair2 errorConnector;
  RefHolder evalResult = new RefHolder();
    private Formula namespaceFormula;
    private String sourceName;
    private String targetName; // Where to store the result string
    private String format; // XML or JSON
  /**
   * Holds the output of either format; reset at the start of execute and read by the metrics step.
   */
  String resultJson;

    /**
     * Argument keys, matched against lowercased argument names in parseParams.
     */
    private String sourceKey = "src";
    private String typeKey = "t";
    private String formatKey = "fmt";
  private String namespaceKey = "ns";
    /**
     * Raw namespace formula text; "" when no "ns" argument is given.
     */
    private String namespace = "";


  public ObjectToStringItem(String id, String detail) {
    super(id, detail);
  }

    private String getErrorTarget() {
        return errorConnector == null ? "" : errorConnector.label;
    }

    /**
     * On a nonzero result the error is shown here and a message-less Exception is thrown, so the
     * caller's null-message check avoids showing a second error.
     */
    private String evalNamespace(ClientSession theSession, UserAction theApp, Formula theFormula) throws Exception{
      SessionHolder sText = new SessionHolder();
        if (theFormula.evaluateWithResult(theSession, sText) != 0) {
            theSession.showError(StringUtils.formatWithString(LanguageManager.getString(0,
                    "EvalFormulaErr"), LanguageManager.getString(0, "FormulaXmlNamespace")));
            throw new Exception();
        }
        return sText.session.text;
    }

  //----------------------------------------------------------------------------
  private String getNextTarget() {
    return nextConnector == null ? "" : nextConnector.label;
  }

  //----------------------------------------------------------------------------
  @Override public boolean execute(ClientSession theSession, UserAction theApp) {
      boolean metricsEnabled = shouldLogMetric(theApp);
      resultJson = null;
      try {
          // The source item is cast to ObjectReference; a missing item or another type throws and
          // is caught below as an error route.
          AppElement sourceItem = theApp.items.findById(sourceName); // Get the ObjectClass object
          RecordTree rts = ((ObjectReference) sourceItem).resultSet;
          // No result set means nothing to convert: error connector, but execute still returns
          // true.
          if (rts == null) {
              theSession.appState.status = getErrorTarget();
              return true;
          }

          // The current record is read from the session's attributes under the source item's id.
          LinkedHashMap currRecord = (LinkedHashMap) theSession.appState.attributes.get(sourceItem.getId());
          boolean bXml = true;

          // Case-insensitive: "json" or "Json" gives JSON; any other format, including null-free
          // values like "xml", gives XML.
          if (format.toUpperCase().equals("JSON"))
              bXml = false;

          LinkedHashMap<String, Object> valueMap = XmlMapper.extractValues(currRecord, rts, sourceName, bXml);
          // A null value map also takes the error connector.
          if (valueMap == null) {
              theSession.appState.status = getErrorTarget();
              return true;
          }

          String sns = "";

          if (bXml) {
              // A namespace formula is evaluated only for XML output with non-empty namespace
              // text.
              if (namespace != null && !namespace.isEmpty()) {
                  // evaluate the namespace
                  try {
                      sns = evalNamespace(theSession, theApp, namespaceFormula);
                  } catch (Exception ex) {
                      if (ex.getMessage() != null) {
                          theSession.showError(ex.getMessage());
                      }
                      // A namespace failure returns false with status unchanged; the finally block
                      // still writes metrics.
                      return false;
                  }
              } else {
                  namespace = "";
              }
          }

          if (bXml) {
              resultJson = XmlMapper.toXmlString(valueMap, sns);
          } else {
              JSONObject jo = new JSONObject(valueMap);
              resultJson = jo.toString();
          }
          // The string goes into the controller's app state attributes, not into
          // theSession.appState.
          AppMain.controller.appState.attributes.put(targetName, resultJson); // Set the result into string variable
          theSession.appState.status = getNextTarget();
      } catch (Exception ex) {
          // Any exception during lookup, extraction or serialization takes the error connector.
          theSession.appState.status = getErrorTarget();
      } finally {
          if (metricsEnabled) {
              // Length 0 is logged when no string was produced.
              int length = 0;
              if (resultJson != null) {
                  length = resultJson.length();
              }

              MetricsLoggerHelper.writeAppItemMetricsRecordToFile(ActionType.ObjectToString, UserAction.unquote(getDetail()),String.valueOf(length), null, null, null);
          }
      }
    return true;
  }

  //============================================================================
  // Public Methods
  //----------------------------------------------------------------------------
  // AppElement methods

  @Override public String getName() {
    return "ObjectToString";
  }

  @Override protected String getParamSummary() {
    // This item offers no parameter summary.
    return null;
  }

  //----------------------------------------------------------------------------
  @Override public boolean parseParams(ClientSession theSession, ArrayList<String> theParms) {
    try {
        //extract each arg/value and assign appropriately
        for (int i = 0; i < theParms.size(); i++) {
            String arg = theParms.get(i);
            int pos = arg.indexOf(':');
            if (pos < 1 || pos == (arg.length() - 1))
                continue;
            // Lowercased keys, so "SRC:x" and "src:x" are treated alike.
            String key = arg.substring(0, pos).toLowerCase();
            String val = arg.substring(pos + 1);

            if (key.equals(sourceKey)) {
                sourceName = UserAction.unquote(val);
            } else if (key.equals(typeKey)) {
                targetName = UserAction.unquote(val);
            } else if (key.equals(formatKey)) {
                format = UserAction.unquote(val);
            } else if (key.equals(namespaceKey)) {
                namespace = UserAction.unquote(val);
            } else if (key.equals("next")) {
                nextConnector = parseConnector(val, "NextConnector");
            } else if (key.equals("errnext")) {
                errorConnector = parseConnector(val, "OnErrorConnector");
            } else if (key.equals("met")) {
                // The "met" flag defaults to true when the value cannot be read as yes or no.
                metricEnabled = UserAction.parseYesNo(val, true);
            }
        }
        return true;
    } catch (Exception ex) {
        // Any exception while parsing shows its message plus a loading message naming this item
        // and its id.
        theSession.showError(ex.getMessage());
        String[] msgParam = new String[] {getName(), getId()};
        theSession.showError(StringUtils.formatPlaceholders(LanguageManager.getString(0,
                "LoadingItem2Param"), msgParam));
        return false;
    }
  }

  @Override public boolean parseMoreParams(ClientSession theSession, ArrayList<String> theParms) {
    return true;
  }

  //----------------------------------------------------------------------------
  @Override public String getValidationMessages(UserAction theApp, String theStepName, String theBlockName, int level) {
    StringBuilder msg = new StringBuilder();
    RefHolder result = new RefHolder();
    IntBox errorStart = new IntBox();
    IntBox errorLength = new IntBox();

    // Here format is compared case-sensitively, unlike execute; e.g. "json" with a namespace set
    // is still parsed as an XML namespace.
    if(!format.equals("JSON") && !StringUtils.isEmpty(namespace)){
        if (Formula.parseInternal(theApp, namespace, null, result, errorStart, errorLength) != 0) {
            UserAction.appendValidationError(msg, theStepName, theBlockName, getName(), getDetail(),
            LanguageManager.getMainString("FormulaXmlNamespace"));
        } else if (result.ref.getType() != 1) {
            String[] msgParam = new String[]{LanguageManager.getMainString("FormulaXmlNamespace"), LanguageManager.getMainString("TypeString")};
            String errorMsg = LanguageManager.getMainString("ValidErr_FormulaResWrongType");
            String errorMsg2 = StringUtils.formatPlaceholders(errorMsg, msgParam);
            UserAction.appendValidationError(msg, theStepName, theBlockName, getName(), getDetail(), errorMsg2);
        }
        // namespaceFormula is set only here, so execute depends on validation having run whenever
        // a namespace is given.
        namespaceFormula = result.ref;
    }

    UserAction.validateItemRef(theApp, msg, theStepName, theBlockName, getName(), getDetail(),
        getNextTarget(), LanguageManager.getMainString("NextItem_Next"), level);
    UserAction.validateItemRef(theApp, msg, theStepName, theBlockName, getName(), getDetail(),
        getErrorTarget(), LanguageManager.getMainString("NextItem_Err"), level);

    return msg.toString();
  }

}
