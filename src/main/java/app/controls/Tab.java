/*
 * Defines a tab page container whose caption comes from a text formula. parseProperties reads the
 * id, text spec and style settings, and validate compiles only the text spec before running the
 * container validation. evaluateFormulas evaluates that text and stores it in protocolMappings
 * under "<page>.<id>.Text". The constructor removes the position and size properties from the
 * property list.
 */
package app.controls;

import java.util.ArrayList;

import flow.UserAction;
import app.language.LanguageManager;
import formula.Formula;
import session.ClientSession;
import util.IntBox;
import util.RefHolder;
import util.SessionHolder;
import util.StringUtils;

public final class Tab extends ControlContainer {

	// parsed properties
	public boolean bold;
	public boolean underline;
	public boolean strikethrough;
	public boolean italic;
	public String fontFamilySpec;
	public String fontSizeSpec;
	public String foregroundSpec;
	public String backgroundSpec;
	public String textSpec;
	
	/**
	 * Holder filled by validate; it is the only compiled formula this control keeps, so font and
	 * color specs are stored here but not checked.
	 */
	public RefHolder textFormula;

	/**
	 * Removes Height, Width, Top and Left from this control's property list and adds only Text.
	 */
	public Tab() {
		
		bold = false;
		underline = false;
		strikethrough = false;
		italic = false;
		fontFamilySpec = "";
		fontSizeSpec = "";
		foregroundSpec = "";
		backgroundSpec = "";
		textSpec = "";
		textFormula = new RefHolder();
		
		removeProperty("Height");
		removeProperty("Width");
		removeProperty("Top");
		removeProperty("Left");
		properties.add(new PropertyDef("Text", 6, 0));
		
	}

	@Override
	public String getItemType() {
		return "FCTab";
	}

	@Override
	public boolean evaluateFormulas(ClientSession session) {
		
		SessionHolder sessionHolder = new SessionHolder();

		// A failed evaluation reports an error naming Text and returns false.
		if (textFormula.ref.evaluateWithResult(session, sessionHolder) != 0) {
			session.reportError(StringUtils.formatWithString(
					LanguageManager.getString(0, "EvalFormulaErr"), 
				    StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), 
				    "Text")));
			return false;
		}
		// Unlike sibling controls, the key includes the page, so page "p1" and id "t1" give
		// "p1.t1.Text"; either branch below stores the current result under that key.
		String fullPropertyName = page + "." + id + ".Text";
		if(!session.appState.protocolMappings.containsKey(fullPropertyName))
			session.appState.protocolMappings.put(fullPropertyName, sessionHolder.session);
		else
			session.appState.protocolMappings.put(fullPropertyName, sessionHolder.session);
		
		// Returns true without calling the base class evaluateFormulas, so only the Text formula
		// is evaluated for this control.
		return true;
	}
	
	@Override
	public String validate(UserAction app, String pageID) {
		
		StringBuilder sb = new StringBuilder(); // error / warning messages
		IntBox errStartPos = new IntBox();
		IntBox errLen = new IntBox();
		
		// check the formula for text
		int formulaResult = Formula.parseInternal(app, textSpec, null, textFormula, errStartPos, errLen);
        // A result of 1 reuses app.valueHolder's formula, any other nonzero result is reported
        // with its position, and a compiled formula must have type code 1.
        if(formulaResult == 1) {
            // re-use the existing value
            textFormula.ref = app.valueHolder.ref;
        }
		else if(formulaResult != 0)
			UserAction.appendFormulaError(sb, pageID, "", getItemType(), id, 
					StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "Text"), 
					formulaResult, textSpec, errStartPos.count, errLen.count);
		else if(textFormula.ref.getType() != 1) {
			String[] placeholders = new String[2];
			placeholders[0] = StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "Text");
			placeholders[1] = LanguageManager.getMainString("TypeString");
			UserAction.appendValidationError(sb, pageID, "", getItemType(), 
					id, StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), placeholders));
		}

		// append the result of the base class validation
		String validateStr = super.validate(app, pageID);
		if(!StringUtils.isEmpty(validateStr)) {
			if(sb.length() > 0)
				sb.append('\n');
			sb.append(validateStr);
		}

		return sb.toString();
	}

	/**
	 * Entries are split at the first colon. A colon-less entry is a key with an empty value, and
	 * an entry starting with a colon is skipped.
	 */
	public void parseProperties(ArrayList<String> properties) {
		for (int i = 0; i < properties.size(); i++) {
			String pv = properties.get(i);
			String prop = "";
			String val = "";
			int pos = pv.indexOf(':');
			if (pos == -1) { // no colon: property without a value
				prop = pv;
			} else if (pos == 0) { // has colon but no property, invalid
				continue;
			} else {
				prop = pv.substring(0, pos);
				val = pv.substring(pos + 1);
			}

			// This control sets id itself from the "id" key instead of passing it to setProperty,
			// so "id:" sets it to an empty string.
			if(prop.equals("id"))
				id = val;
			else if(prop.equals("txt"))
				textSpec = UserAction.unquote(val);
			else if(prop.equals("fsz"))
				fontSizeSpec = UserAction.unquote(val);
			else if(prop.equals("ffm"))
				fontFamilySpec = UserAction.unquote(val);
			else if(prop.equals("fgc"))
				foregroundSpec = UserAction.unquote(val);
			else if(prop.equals("bkc"))
				backgroundSpec = UserAction.unquote(val);
			else if(prop.equals("itl"))
				italic = UserAction.parseYesNo(val, false);
			else if(prop.equals("bld"))
				bold = UserAction.parseYesNo(val, false);
			else if(prop.equals("und"))
				underline = UserAction.parseYesNo(val, false);
			else if(prop.equals("stk"))
				strikethrough = UserAction.parseYesNo(val, false);
			else
				setProperty(prop, val);
		}
	}
	
}
