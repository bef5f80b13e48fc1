/*
 * Defines a text label control whose text, font size, font family and colours are each held as
 * formula source text. parseProperties fills the style flags and these strings from "key:value"
 * entries. validate passes each string and its RefHolder to Formula.parseInternal and checks the
 * result type. evaluateFormulas later evaluates the refs that validate left in the holders and
 * stores each result in the session's protocolMappings under the control id. Both validate and
 * evaluateFormulas handle this class's own properties first and then pass on to BaseControl.
 */
package app.controls;

import java.util.ArrayList;

import flow.UserAction;
import app.flow.BaseControl;
import app.flow.VerticalAlignment;
import app.language.LanguageManager;
import formula.Formula;
import session.ClientSession;
import util.IntBox;
import util.RefHolder;
import util.SessionHolder;
import util.StringUtils;

public class FCLabel extends BaseControl {
  public boolean bold = false;
  public boolean underline = false;
  public boolean italic = false;
  public int justification = 0;
  /**
   * Starts as the positions entry that VerticalAlignment finds for "top"; parseProperties can
   * replace it with the bottom or middle entry.
   */
  public String verticalAlign = VerticalAlignment.positions[VerticalAlignment.findIndex("top", true)];
  /**
   * These strings hold formula source text as read by parseProperties, not evaluated values;
   * validate parses them into the matching holders below.
   */
  public String fontSize = "";
  public String fontFamily = "";
  public String foregroundColor = "";
  public String backgroundColor = "";
  public String text = "";
  public boolean dialable = false;
  
  /**
   * Each holder's ref is what evaluateFormulas evaluates. validate passes the holder to
   * Formula.parseInternal and, when that returns 1, stores def.valueHolder.ref in it directly.
   */
  public RefHolder textFormula = new RefHolder();
  public RefHolder fontFamilyFormula = new RefHolder();
  public RefHolder fontSizeFormula = new RefHolder();
  public RefHolder foregroundColorFormula = new RefHolder();
  public RefHolder backgroundColorFormula = new RefHolder();

  public FCLabel() {
		// Each definition's second argument is a type code that PropertyDef.getCategory groups.
		// Codes 6, 7 and 1 fall in category 1, and 3 (the flags) falls in category 2.
		properties.add(new PropertyDef("Text", 6, 0));
		properties.add(new PropertyDef("FontSize", 6, 0));
		properties.add(new PropertyDef("FontFamily", 6, 0));
		properties.add(new PropertyDef("ForegroundColor", 6, 0));
		// BackgroundColor is the only definition here marked optional, through the four-argument
		// constructor.
		properties.add(new PropertyDef("BackgroundColor", 6, 0, true));
		properties.add(new PropertyDef("Bold", 3, 0));
		properties.add(new PropertyDef("Italic", 3, 0));
		properties.add(new PropertyDef("Underline", 3, 0));
		properties.add(new PropertyDef("Justification", 7, 0));
    properties.add(new PropertyDef("Dialable", 3, 0));
    properties.add(new PropertyDef("VerticalAlign", 1, 0));

		events.add(new EventDef("Click"));
		defaultEvent = "Click";
		container = false;
	}

	@Override
	public String getItemType() {
		return "FCLabel";
	}
 
  @Override
  public boolean evaluateFormulas(ClientSession session) {
    // One holder is reused for all five evaluations; each put stores whatever val.session refers
    // to right after that evaluation.
    SessionHolder val = new SessionHolder();
    
    // Evaluation stops at the first formula that returns nonzero, showing an error that names the
    // property and returning false. Mappings stored by earlier properties in this call stay in
    // place, and BaseControl's evaluation is not reached.
    if(textFormula.ref.evaluateWithResult(session, val) != 0) {
      session.showError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), "Text")));
      return false;
    }
    else session.appState.protocolMappings.put(id + ".Text", val.session);
    
    if(fontFamilyFormula.ref.evaluateWithResult(session, val) != 0) {
      session.showError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), "FontFamily")));
      return false;
    }
    else session.appState.protocolMappings.put(id + ".FontFamily", val.session);
    
    if(fontSizeFormula.ref.evaluateWithResult(session, val) != 0) {
      session.showError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), "FontSize")));
      return false;
    }
    else session.appState.protocolMappings.put(id + ".FontSize", val.session);
    
    if(foregroundColorFormula.ref.evaluateWithResult(session, val) != 0) {
      session.showError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), "ForegroundColor")));
      return false;
    }
    else session.appState.protocolMappings.put(id + ".ForegroundColor", val.session);
    
    if(backgroundColorFormula.ref.evaluateWithResult(session, val) != 0) {
      session.showError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), "BackgroundColor")));
      return false;
    }
    else session.appState.protocolMappings.put(id + ".BackgroundColor", val.session);
    
    return super.evaluateFormulas(session);
  }

  @Override
  public String validate(UserAction def, String formName) {
		StringBuilder res = new StringBuilder();
    IntBox errPosBox = new IntBox();
		IntBox errEndBox = new IntBox();
		
		// The same two IntBoxes are reused for every property; they carry the error span only for
		// the property whose formula error is being reported.
		int ferr = Formula.parseInternal(def, this.text, null, this.textFormula, errPosBox, errEndBox);
		// When parseInternal returns 1, the ref comes from def.valueHolder and the result-type
		// check below is skipped for that property.
		if(ferr == 1) this.textFormula.ref = def.valueHolder.ref;
		else if(ferr != 0)
		{
			UserAction.appendFormulaError(res, formName, "", this.getItemType(), this.id, StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "Text"), ferr, this.text, errPosBox.count, errEndBox.count);
		}
		else if(textFormula.ref.getType() != 1)
		{ // invalid type
			UserAction.appendValidationError(res, formName, "", this.getItemType(), this.id, StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"),
				new String[] { StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "Text"), LanguageManager.getMainString("TypeString") }));
		}
		
		/* parse FontFamily */
		ferr = Formula.parseInternal(def, this.fontFamily, null, this.fontFamilyFormula, errPosBox, errEndBox);
		if(ferr == 1) fontFamilyFormula.ref = def.valueHolder.ref;
		else if(ferr != 0)
		{
			UserAction.appendFormulaError(res, formName, "", this.getItemType(), this.id, StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "FontFamily"), ferr, this.fontFamily, errPosBox.count, errEndBox.count);
		}
		else if(fontFamilyFormula.ref.getType() != 1)
		{ // invalid type
			UserAction.appendValidationError(res, formName, "", this.getItemType(), this.id, StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"),
				new String[] { StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "FontFamily"), LanguageManager.getMainString("TypeString") }));
		}
		
		/* FontSize */
		ferr = Formula.parseInternal(def, this.fontSize, null, this.fontSizeFormula, errPosBox, errEndBox);
		// FontSize differs from the others: on a return of 1 it reparses the constant "-1" into
		// the holder instead of taking def.valueHolder.ref.
		if(ferr == 1) Formula.parseInternal(def, "-1", null, this.fontSizeFormula, errPosBox, errEndBox);
		else if(ferr != 0)
		{
			UserAction.appendFormulaError(res, formName, "", this.getItemType(), this.id, StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "FontSize"), ferr, this.fontSize, errPosBox.count, errEndBox.count);
		}
		else if(fontSizeFormula.ref.getType() != 2)
		{ // invalid type
			UserAction.appendValidationError(res, formName, "", this.getItemType(), this.id, StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"),
				new String[] { StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "FontSize"), LanguageManager.getMainString("TypeNumber") }));
		}
		
		/* ForegroundColor */
		ferr = Formula.parseInternal(def, this.foregroundColor, null, this.foregroundColorFormula, errPosBox, errEndBox);
		if(ferr == 1) foregroundColorFormula.ref = def.valueHolder.ref;
		else if(ferr != 0)
		{
			UserAction.appendFormulaError(res, formName, "", this.getItemType(), this.id, StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "ForegroundColor"), ferr, this.foregroundColor, errPosBox.count, errEndBox.count);
		}
		else if(foregroundColorFormula.ref.getType() != 1)
		{ // invalid type
			UserAction.appendValidationError(res, formName, "", this.getItemType(), this.id, StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"),
				new String[] { StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "ForegroundColor"), LanguageManager.getMainString("TypeString") }));
		}
		
		/* BackgroundColor */
		ferr = Formula.parseInternal(def, this.backgroundColor, null, this.backgroundColorFormula, errPosBox, errEndBox);
		if(ferr == 1) backgroundColorFormula.ref = def.valueHolder.ref;
		else if(ferr != 0)
		{
			UserAction.appendFormulaError(res, formName, "", this.getItemType(), this.id, StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "BackgroundColor"), ferr, this.backgroundColor, errPosBox.count, errEndBox.count);
		}
		else if(backgroundColorFormula.ref.getType() != 1)
		{ // invalid type
			UserAction.appendValidationError(res, formName, "", this.getItemType(), this.id, StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"),
				new String[] { StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "BackgroundColor"), LanguageManager.getMainString("TypeString") }));
		}
		// A newline separates the two parts only when both are non-empty, as in FCPanel.
		String err = super.validate(def, formName);
		if(!StringUtils.isEmpty(err) && res.length() > 0) res.append('\n');
		return res.append(err).toString();
  }

	public int getJustification()
  {
		return justification;
	}
  
  public boolean isBold() {
		return bold;
	}
  
  public boolean isDialable() {
		return dialable;
	}
  
  public boolean isItalic() {
		return italic;
	}
  
	public boolean isUnderline() {
		return underline;
	}
	
	public void parseProperties(ArrayList<String> properties)
  {
    String p;
		String val;

    // Each entry is split at its first colon only, so "txt:a:b" gives key "txt" and value "a:b".
    for(int i = 0; i < properties.size(); i++)
    {
      p = properties.get(i);
			int tmp = p.indexOf(':');
			// An entry with no colon keeps its whole text as the key with an empty value, so a
			// bare "bld" passes "" to parseYesNo. An entry starting with a colon is skipped.
			if(tmp == -1) { p = p.substring(0, p.length()); val = ""; }
			else if(tmp == 0) continue;
			else
				{ val = p.substring(tmp + 1); p = p.substring(0, tmp); }

          if(p.equals("txt")) text = UserAction.unquote(val);
          else if(p.equals("fsz")) fontSize = UserAction.unquote(val);
          else if(p.equals("ffm")) fontFamily = UserAction.unquote(val);
          else if(p.equals("fgc")) foregroundColor = UserAction.unquote(val);
          else if(p.equals("bkc")) backgroundColor = UserAction.unquote(val);
          else if(p.equals("itl")) italic = UserAction.parseYesNo(val, false);
          else if(p.equals("bld")) bold = UserAction.parseYesNo(val, false);
          else if(p.equals("und")) underline = UserAction.parseYesNo(val, false);
						else if(p.equals("jst"))
          {
      			// Matching ignores case, so "jst:R" sets 1. Any value other than l, r or c leaves
      			// justification as it was.
      			if(val.toLowerCase().equals("l"))
							justification = 0;
      			else if(val.toLowerCase().equals("r"))
							justification = 1;
      			else if(val.toLowerCase().equals("c"))
							justification = 2;
						}
          else if(p.equals("dial")) dialable = UserAction.parseYesNo(val, false);
          else if(p.equals("va")) {
  					// Only b and t (any case) pick bottom and top. Every other value, including an
  					// empty one, selects middle.
  					if(val.toLowerCase().equals("b")) verticalAlign = VerticalAlignment.positions[VerticalAlignment.findIndex("bottom", true)];
  					else if(val.toLowerCase().equals("t")) verticalAlign = VerticalAlignment.positions[VerticalAlignment.findIndex("top", true)];
            else verticalAlign = VerticalAlignment.positions[VerticalAlignment.findIndex("middle", true)];
          }
					else setProperty(p, val);
        }
  }

}
