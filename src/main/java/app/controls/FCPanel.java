/*
 * Implements a container control with a text formula and a transparent-background flag. countId
 * calls the superclass count and then each child's countId with the same map. validate parses the
 * text and border colour formulas and then appends ControlContainer's own messages.
 * evaluateFormulas stores the text result in the session's protocolMappings before delegating to
 * the superclass. parseProperties reads txt and bcktrans and hands every other key to setProperty.
 */
package app.controls;

import java.util.ArrayList;
import java.util.HashMap;

import flow.UserAction;
import app.language.LanguageManager;
import formula.Formula;
import session.ClientSession;
import util.IntBox;
import util.RefHolder;
import util.SessionHolder;
import util.StringUtils;

public class FCPanel extends ControlContainer {
  public String text = "";
  private boolean backgroundTransparent = false;

  public RefHolder textFormula = new RefHolder();

	public FCPanel() {
		properties.add(new PropertyDef("Text", 6, 0));
		properties.add(new PropertyDef("BackgroundTransparent", 3, 0));
		defaultEvent = "Click";
		container = true;
  }

	@Override
	public void countId(HashMap<String, Integer> existingIds)
  {
		// The panel's own count runs before its children, and every child adds into the single map
		// passed in.
		super.countId(existingIds);

		/* count the ids of the children */
    for(int i = 0; i < children.size(); i++)
			children.get(i).countId(existingIds);
  }

	@Override
	public String getItemType() {
		return "FCPanel";
	}
  
  @Override
  public boolean evaluateFormulas(ClientSession session) {
    SessionHolder val = new SessionHolder();
    
    if(textFormula.ref.evaluateWithResult(session, val) != 0) {
      session.showError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), "Text")));
      return false;
    }
    else session.appState.protocolMappings.put(id + ".Text", val.session);
    
    return super.evaluateFormulas(session);
  }

  @Override
  public String validate(UserAction def, String formName) {
		StringBuilder res = new StringBuilder();
    IntBox errPosBox = new IntBox();
		IntBox errEndBox = new IntBox();
    int ferr = Formula.parseInternal(def, this.text, null, this.textFormula, errPosBox, errEndBox);
    if(ferr == 1) this.textFormula.ref = def.valueHolder.ref;
    else if(ferr != 0)
    {
      UserAction.appendFormulaError(res, formName, "", this.getItemType(), this.id, StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "Text"), ferr, this.text, errPosBox.count, errEndBox.count);
    }
    else if(this.textFormula.ref.getType() != 1)
    { // invalid type
      UserAction.appendValidationError(res, formName, "", this.getItemType(), id, StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"),
				new String[] { StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "Text"), LanguageManager.getMainString("TypeString") }));
    }
		// borderColor and borderColorRef are not declared in this class. Their messages name the
		// property "BordersColor" and use LanguageManager.getString(0, ...), while Text uses
		// getMainString.
		ferr = Formula.parseInternal(def, this.borderColor, null, this.borderColorRef, errPosBox, errEndBox);
		if(ferr == 1) borderColorRef.ref = def.valueHolder.ref;
		else if(ferr != 0)
		{
			UserAction.appendFormulaError(res, formName, "", this.getItemType(), this.id, StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), "BordersColor"), ferr, this.borderColor, errPosBox.count, errEndBox.count);
		}
		else if(borderColorRef.ref.getType() != 1)
		{ // invalid type
			UserAction.appendValidationError(res, formName, "", this.getItemType(), this.id, StringUtils.formatPlaceholders(LanguageManager.getString(0, "ValidErr_FormulaResWrongType"),
				new String[] { StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), "BordersColor"), LanguageManager.getString(0, "TypeString") }));
		}
    String err = super.validate(def, formName);
    // A newline goes between the two message parts only when both are non-empty.
    if(!StringUtils.isEmpty(err))
    {
      if(res.length() > 0) res.append('\n');
      res.append(err);
    }
		return res.toString();
  }

	public boolean isBackgroundTransparent()
  {
		return backgroundTransparent;
	}

	public void parseProperties(ArrayList<String> properties)
  {
    String p;
		String val;
    
		for(int i = 0; i < properties.size(); i++)
    {
      p = properties.get(i);
			int tmp = p.indexOf(':');
			// Stricter than FCLabel: an entry with no colon, a leading colon or nothing after the
			// colon is skipped, so "txt:" leaves text unchanged.
			if(tmp < 1 || tmp == p.length() - 1) continue;
			else
				{ val = p.substring(tmp + 1); p = p.substring(0, tmp); }
        if(p.equals("txt")) text = UserAction.unquote(val);
				else if(p.equals("bcktrans")) backgroundTransparent = UserAction.parseYesNo(val, false);
				else setProperty(p, val);
			}
  }
}
