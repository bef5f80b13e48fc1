/*
 * Calls a named external action through the session's loadSettings, with input strings computed by
 * formulas and returned output fields written back through formulas. parseParams reads the
 * connectors and action name; parseMoreParams records each raw input or output mapping.
 * getValidationMessages parses the mapping formulas and rebuilds inputValues and outputValues from
 * those that parse with type 1, and execute reads only those two maps, so mappings take effect
 * only after validation has run. The call's outcome routes to the next or the error connector.
 */
package app.flow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import flow.UserAction;
import app.definition.Pair2;
import formula.Formula;
import app.language.LanguageManager;
import session.ClientSession;
import util.IntBox;
import util.RefHolder;
import util.SessionHolder;
import util.StringBox;
import util.StringUtils;

/**
 * Runs an external application action, mapping input and output parameters through formulas.
 **/

public class ExternalApplicationItem extends AppElement {

  //============================================================================
  // Member Variables
  protected Pair2 nextConnector;
  /**
   * Target used when an output assignment fails or the action call throws.
   */
  private Pair2 errorConnector;
  /**
   * Optional target; validated only when set.
   */
  private Pair2 unsupportedConnector;
  /**
   * Shared scratch box passed to every output assignment; getParamSummary returns its text.
   */
  private StringBox scratchResult = new StringBox();
  /**
   * Raw input mappings from parseMoreParams, parsed into inputValues during validation.
   */
  private List<InputMapping> inputMappings = new ArrayList<InputMapping>();
  private List<OutputMapping> outputMappings = new ArrayList<OutputMapping>();
  private String actionName = null;

  //----------------------------------------------------------------------------
  private Map<String,Formula> inputValues = new HashMap<String,Formula>();
  /**
   * Output formulas keyed by output field name; each formula's toString names the assignment
   * target.
   */
  private Map<String,Formula> outputValues = new HashMap<String,Formula>();

  /**
   * Input parameter name paired with the formula text that supplies its value.
   */
  class InputMapping {
    private String inputParam;
    private String formula;

    public String getParam() {
      return inputParam;
    }
    public String getFormula() {
      return formula;
    }
  }

  /**
   * Output field name paired with the formula text that names where the value goes.
   */
  class OutputMapping {
    private String outputParam;
    private String formula;

    public String getParam() {
      return outputParam;
    }
    public String getFormula() {
      return formula;
    }
  }
  //============================================================================
  // Constructor
  public ExternalApplicationItem(String id, String detail) {
    super(id, detail);
  }

  //============================================================================
  // Public Methods
  //----------------------------------------------------------------------------
  // AppElement methods
  @Override public boolean execute(ClientSession theSession, UserAction theApp)  {
    Map<String,String> input = new HashMap<String,String>();
    SessionHolder temp = new SessionHolder();

    //--------------------------------------------------------------------------
    if(inputValues.size()>0) {
      // E.g. a parameter "city" whose formula evaluates to "Oslo" puts "city" -> "Oslo" into the
      // input map.
      for (String paramName:inputValues.keySet()) {
        Formula f = inputValues.get(paramName);
        // Any nonzero evaluation result stops execute with false before the action is called.
        if(f.evaluateWithResult(theSession, temp)!= 0) {
          theSession.showError(StringUtils.formatWithString(LanguageManager.getString(0,
              "EvalFormulaErr"), LanguageManager.getString(0, "FormulaInputParamSource")));
          return false;
        }
        // temp is reused for every parameter, so its text is read straight after each evaluation.
        input.put(paramName,temp.session.text);
      }
    }

    //--------------------------------------------------------------------------
    Map<String,String> output = new HashMap<String,String>();

    if(outputValues.size() > 0) {
      for(String paramName:outputValues.keySet()) {
        // Keys with null values tell the action which output fields are expected.
        output.put(paramName,null);
      }
    }

    try {
      theSession.outputFields = output;
      // outputFields is read back after the call, so whatever map it then holds supplies the
      // results.
      boolean rc = theSession.loadSettings(actionName,input);

      if(theSession.outputFields.size() > 0) {
        for(Map.Entry<String,String> op:theSession.outputFields.entrySet()) {
          FormulaTarget t = new FormulaTarget();
          t.target = outputValues.get(op.getKey()).toString();
          // The returned value is quoted so the assignment receives it as a literal string, not a
          // formula.
          t.formula = UserAction.quote(op.getValue());
          // rc &= keeps every assignment running while any single failure routes to the error
          // connector.
          rc &= t.assignValue(theSession, theApp, scratchResult);
        }
      }
      if (rc) {
        theSession.appState.status = getNextTarget();
      } else {
        theSession.appState.status = getErrorTarget();
      }
    } catch(Exception e) {
      // The exception message is kept in the app state and the error connector is taken.
      theSession.appState.errorMessage = e.getMessage();
      theSession.appState.status = getErrorTarget();
    }

    // True even on error routing; only an input evaluation failure returns false.
    return true;
  }

  @Override public String getName() {
    return "ExternalApplication";
  }

  @Override protected String getParamSummary() {
    return scratchResult.text;
  }

  @Override public boolean parseParams(ClientSession theSession, ArrayList<String> theParms) {
    for (int i=0; i<theParms.size(); i++) {
      String arg = theParms.get(i);
      int pos = arg.indexOf(':');
      if (pos<1 || pos==(arg.length()-1))
        continue;
      // Unlike the other items' parsers, keys are matched case-sensitively.
      String key = arg.substring(0,pos);
      String val = arg.substring(pos+1);
      if (key.equals("next")) {
        nextConnector = parseConnector(val, "NextConnector");
      } else if (key.equals("errnext")) {
        errorConnector = parseConnector(val, "OnErrorConnector");
      } else if (key.equals("unsup")) {
        unsupportedConnector = parseConnector(val, "UnsupportedConnector");
      } else if (key.equals("action")) {
        actionName = UserAction.unquote(val);
      }
    }
    return true;
  }

  @Override public boolean parseMoreParams(ClientSession theSession, ArrayList<String> theParms) {
    // Each extra line must hold exactly one pair of arguments; any other count is rejected.
    if (theParms.size() != 2) {
      return false;
    }
    // Limit 2 keeps any later colons in the value, e.g. "is:a:b" gives ["is", "a:b"].
    String[] input = theParms.get(0).split(String.valueOf(':'), 2);
    String[] output = theParms.get(1).split(String.valueOf(':'), 2);

    // Pairs other than ip/is or op/ot are ignored, yet still accepted with true.
    if ((input[0].equals("ip")) && (output[0].equals("is"))) {
      InputMapping i = new InputMapping();
      i.inputParam = UserAction.unquote(input[1]);
      i.formula = UserAction.unquote(output[1]);
      inputMappings.add(i);
    } else if ((input[0].equals("op")) && (output[0].equals("ot"))) {
      OutputMapping o = new OutputMapping();
      o.outputParam = UserAction.unquote(input[1]);
      o.formula = UserAction.unquote(output[1]);
      outputMappings.add(o);
    }

    return true;
  }

  @Override public String getValidationMessages(UserAction theApp, String theStepName, String theBlockName, int level) {
    StringBuilder msg = new StringBuilder();

    RefHolder result = new RefHolder();
    IntBox errorStart = new IntBox();
    IntBox errorLength = new IntBox();

    // Cleared so repeated validation rebuilds the maps rather than keeping formulas from an
    // earlier pass.
    inputValues.clear();
    outputValues.clear();

    //Validate the action name
    if(StringUtils.isEmpty(actionName)){
      UserAction.appendValidationError(msg, theStepName, theBlockName, getName(), getDetail(),
          LanguageManager.getMainString("ValidErr_ActivityNameNotDefined"));
    }

    //Validate each input param
    for (InputMapping m : inputMappings) {
      // A parse failure and a non-string (type not 1) result each add an error; only formulas
      // passing both checks are stored.
      if(Formula.parseInternal(theApp,m.getFormula(),null,result,errorStart,errorLength) != 0) {
        UserAction.appendValidationError(msg, theStepName, theBlockName, getName(), getDetail(),
            LanguageManager.getMainString("FormulaInputParamSource"));
      }
      else if(result.ref.getType() != 1) {
        String[] msgParam = new String[]{LanguageManager.getMainString("FormulaInputParamSource"),LanguageManager.getMainString("TypeString")};
        String errorMsg = LanguageManager.getMainString("ValidErr_FormulaResWrongType");
        String errorMsg2 = StringUtils.formatPlaceholders(errorMsg,msgParam);
        UserAction.appendValidationError(msg, theStepName, theBlockName, getName(), getDetail(),errorMsg2);
      }
      else {
        // result is reused, so the formula is taken from it at once, before the next mapping
        // overwrites it.
        inputValues.put(m.getParam(), result.ref);
      }
    }

    //Validate each output param
    for (OutputMapping o : outputMappings) {
      if(Formula.parseInternal(theApp, o.getFormula(), null, result, errorStart, errorLength) != 0) {
        UserAction.appendValidationError(msg, theStepName, theBlockName, getName(), getDetail(),
            LanguageManager.getMainString("FormulaOutputParamTarget"));
      }
      else if(result.ref.getType() != 1) {
        String[] msgParam = new String[]{LanguageManager.getMainString("FormulaOutputParamTarget"),LanguageManager.getMainString("TypeString")};
        String errorMsg = LanguageManager.getMainString("ValidErr_FormulaResWrongType");
        String errorMsg2 = StringUtils.formatPlaceholders(errorMsg,msgParam);
        UserAction.appendValidationError(msg, theStepName, theBlockName, getName(), getDetail(),errorMsg2);
      } else {
        outputValues.put(o.getParam(), result.ref);
      }
    }

    UserAction.validateItemRef(theApp, msg, theStepName, theBlockName, getName(), getDetail(),
        getNextTarget(), LanguageManager.getMainString("NextItem_Next"), level);

    UserAction.validateItemRef(theApp, msg, theStepName, theBlockName, getName(), getDetail(),
        getErrorTarget(), LanguageManager.getMainString("NextItem_Err"), level);

    // The next and error targets are always checked; the unsupported target only when one is set.
    if(!StringUtils.isEmpty(getUnsupportedTarget())) {
      UserAction.validateItemRef(theApp, msg, theStepName, theBlockName, getName(), getDetail(),
          getUnsupportedTarget(), LanguageManager.getMainString("NextItem_Unsupported"), level);
    }


    return msg.toString();
  }

  //----------------------------------------------------------------------------
  // Connector targets

  public String getNextTarget() {
    // An empty string when no connector was parsed for that route.
    return nextConnector == null ? "" : nextConnector.label;
  }

  public String getErrorTarget() {
    return errorConnector == null ? "" : errorConnector.label;
  }

  public String getUnsupportedTarget() {
    return unsupportedConnector == null ? "" : unsupportedConnector.label;
  }

}
