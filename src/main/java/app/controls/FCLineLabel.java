/*
 * Implements a label variant that adds three integer settings, line, index and percentage, read
 * from ln, in and pc entries. It reuses FCLabel's fields and formula holders but overrides both
 * parsing and evaluation. Its evaluateFormulas evaluates only the font family, font size and
 * foreground colour formulas and writes the results back into those fields instead of into
 * protocolMappings. Its parseProperties has no dial or va branch, so those keys fall through to
 * setProperty.
 */
package app.controls;

import java.util.ArrayList;

import flow.UserAction;
import app.language.LanguageManager;
import session.ClientSession;
import util.SessionHolder;
import util.StringUtils;

public final class FCLineLabel extends FCLabel {
  private int line = 0;
  private int index = 0;
  private int percentage = 0;

	public FCLineLabel() {

		// FCLabel's constructor runs first, so these three definitions follow the eleven inherited
		// ones. Their type code 2 puts them in category 2 of PropertyDef.getCategory.
		properties.add(new PropertyDef("Line", 2, 0));
		properties.add(new PropertyDef("Index", 2, 0));
		properties.add(new PropertyDef("Percentage", 2, 0));
	}
	
	@Override
	public boolean evaluateFormulas(ClientSession session) {
    SessionHolder val = new SessionHolder();
    
    if(this.fontFamilyFormula.ref.evaluateWithResult(session, val) != 0)
    {
      session.showError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), "FontFamily")));
      return false;
    }
    else fontFamily = val.session.text;
    
    if(this.fontSizeFormula.ref.evaluateWithResult(session, val) != 0)
    {
      session.showError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), "FontSize")));
      return false;
    }
    else fontSize = String.valueOf(val.session.number);

    if(this.foregroundColorFormula.ref.evaluateWithResult(session, val) != 0)
    {
      session.showError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), "ForegroundColor")));
      return false;
    }
    else foregroundColor = val.session.text;

    // Returns true without calling FCLabel's or BaseControl's evaluateFormulas. Text and
    // background colour are therefore not evaluated here, and nothing is put into
    // protocolMappings.
    return true;
	}
	
	@Override
	public void parseProperties(ArrayList<String> properties)
  {
    String p;
		String val;
    
		for(int i = 0; i < properties.size(); i++)
    {
      p = properties.get(i);
			int tmp = p.indexOf(':');
			if(tmp == -1) { p = p.substring(0, p.length()); val = ""; }
			else if(tmp == 0) continue;
			else { val = p.substring(tmp + 1); p = p.substring(0, tmp); }
          if(p.equals("ln"))
          {
            // A value that Integer.parseInt rejects, such as "abc" or the empty value of a bare
            // "ln", falls back to 0.
            try { line = Integer.parseInt(val); }
              catch(Exception e) { line = 0; }
          }
          else if(p.equals("in"))
          {
            try { index = Integer.parseInt(val); }
              catch(Exception e) { index = 0; }
					}
          else if(p.equals("pc"))
          {
            // Unlike line and index, a failed percentage parse gives 50, while the field itself
            // starts at 0 when no pc entry is present.
            try { percentage = Integer.parseInt(val); }
              catch(Exception e) { percentage = 50; }
					}
          else if(p.equals("txt")) this.text = UserAction.unquote(val);
          else if(p.equals("ffm")) this.fontFamily = UserAction.unquote(val);
          else if(p.equals("fsz")) this.fontSize = UserAction.unquote(val);
          else if(p.equals("itl")) this.italic = UserAction.parseYesNo(val, false);
          else if(p.equals("bld")) this.bold = UserAction.parseYesNo(val, false);
          else if(p.equals("und")) this.underline = UserAction.parseYesNo(val, false);
          else if(p.equals("jst")) {
      			 if(val.toLowerCase().equals("l"))
               this.justification = 0;
      			 else if(val.toLowerCase().equals("r"))
               this.justification = 1;
  					 else if(val.toLowerCase().equals("c"))
               this.justification = 2;
  				}
          else if(p.equals("bkc")) this.backgroundColor = UserAction.unquote(val);
          else if(p.equals("fgc")) this.foregroundColor = UserAction.unquote(val);
          else setProperty(p, val);
    }
	}

	public int getIndex() {
		return index;
	}

	public int getLine() {
		return line;
	}

	public int getPercentage() {
		return percentage;
	}
}
