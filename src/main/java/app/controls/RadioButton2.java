/*
 * Defines a radio-button control whose text, font and color settings are formula specs.
 * parseProperties fills the spec strings and style flags from "key:value" entries. validate then
 * compiles each spec into its RefHolder, checks the result type and collects messages.
 * evaluateFormulas later evaluates the compiled formulas against a ClientSession and publishes
 * each result in the session's protocolMappings under "<id>.<Property>". evaluateFormulas reads
 * whatever formulas validate last placed in the RefHolders, so specs changed after the last
 * validate are not reflected.
 */
package app.controls;

import java.util.ArrayList;

import flow.UserAction;
import app.flow.BaseControl;
import app.language.LanguageManager;
import formula.Formula;
import session.ClientSession;
import util.IntBox;
import util.RefHolder;
import util.SessionHolder;
import util.StringUtils;

public final class RadioButton2 extends BaseControl {

	// parsed properties
	public String textSpec;
	/**
	 * Each Spec string holds the unparsed formula text for one property, and starts as an empty
	 * string in the constructor.
	 */
	public String fontFamilySpec;
	public String fontSizeSpec;
	public String foregroundSpec;
	public String backgroundSpec;
	/**
	 * Style flags are set only by parseProperties from yes/no values; they are not formulas and
	 * validate does not check them.
	 */
	public boolean bold, underline, strikethrough, italic;
	public boolean selected, hasFocus;
	/**
	 * 0 is left, 1 is right and 2 is center, as mapped from "l", "r" and "c" in parseProperties.
	 */
	public int justification;
	
	/**
	 * Compiled formulas for the specs above, filled by validate and read by evaluateFormulas; each
	 * holder is created once per control and validate replaces its ref.
	 */
	private RefHolder textFormula = new RefHolder();
	private RefHolder fontFamilyFormula = new RefHolder();
	private RefHolder fontSizeFormula = new RefHolder();
	private RefHolder foregroundFormula = new RefHolder();
	private RefHolder backgroundFormula = new RefHolder();
	
	/**
	 * Starts with all flags off, empty specs and left justification, then registers the control's
	 * properties and its three events, with Selected as the default event.
	 */
	public RadioButton2() {
		
		bold = false;
		underline = false;
		strikethrough = false;
		italic = false;
		selected = false;
		hasFocus = false;
		textSpec = "";
		fontFamilySpec = "";
		fontSizeSpec = "";
		foregroundSpec = "";
		backgroundSpec = "";
		justification = 0;
		
		properties.add(new PropertyDef("TabIndex", 2, 0));
		properties.add(new PropertyDef("Text", 6, 0));
		properties.add(new PropertyDef("Selected", 3, 0));
		properties.add(new PropertyDef("HasFocus", 3, 0));
		properties.add(new PropertyDef("FontSize", 6, 0));
		properties.add(new PropertyDef("FontFamily", 6, 0));
		properties.add(new PropertyDef("ForegroundColor", 6, 0));
		properties.add(new PropertyDef("BackgroundColor", 6, 0, true));
		properties.add(new PropertyDef("Bold", 3, 0));
		properties.add(new PropertyDef("Italic", 3, 0));
		properties.add(new PropertyDef("Underline", 3, 0));
		properties.add(new PropertyDef("Justification", 7, 0));
		
		events.add(new EventDef("GotFocus"));
		events.add(new EventDef("LostFocus"));
		events.add(new EventDef("Selected"));
		
		defaultEvent = "Selected";

	}

	@Override
	public String getItemType() {
		return "FCRadioButton";
	}

	@Override
	public boolean evaluateFormulas(ClientSession session) {
		
        // One holder is passed to all five evaluations, and its session field is stored in the map
        // right after each call, before the next evaluation runs.
        SessionHolder sessionHolder = new SessionHolder();

		// An evaluation that returns nonzero reports a localized error naming the property and
		// returns false at once, so later properties are not published and the base class formulas
		// are not evaluated.
		if (textFormula.ref.evaluateWithResult(session, sessionHolder) != 0) {
			session.reportError(StringUtils.formatWithString(
					LanguageManager.getString(0, "EvalFormulaErr"), 
				    StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), 
				    "Text")));
			return false;
		}
		// Example: a control with id "rb1" stores its text result under the key "rb1.Text".
		session.appState.protocolMappings.put(id + ".Text", sessionHolder.session);

		if (fontFamilyFormula.ref.evaluateWithResult(session, sessionHolder) != 0) {
			session.reportError(StringUtils.formatWithString(
					LanguageManager.getString(0, "EvalFormulaErr"), 
				    StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), 
				    "FontFamily")));
			return false;
		}
		session.appState.protocolMappings.put(id + ".FontFamily", sessionHolder.session);

		if (fontSizeFormula.ref.evaluateWithResult(session, sessionHolder) != 0) {
			session.reportError(StringUtils.formatWithString(
					LanguageManager.getString(0, "EvalFormulaErr"), 
				    StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), 
				    "FontSize")));
			return false;
		}
		session.appState.protocolMappings.put(id + ".FontSize", sessionHolder.session);

		if (foregroundFormula.ref.evaluateWithResult(session, sessionHolder) != 0) {
			session.reportError(StringUtils.formatWithString(
					LanguageManager.getString(0, "EvalFormulaErr"), 
				    StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), 
				    "ForegroundColor")));
			return false;
		}
		session.appState.protocolMappings.put(id + ".ForegroundColor", sessionHolder.session);

		if (backgroundFormula.ref.evaluateWithResult(session, sessionHolder) != 0) {
			session.reportError(StringUtils.formatWithString(
					LanguageManager.getString(0, "EvalFormulaErr"), 
				    StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), 
				    "BackgroundColor")));
			return false;
		}
		session.appState.protocolMappings.put(id + ".BackgroundColor", sessionHolder.session);

		// Reached only when all five formulas succeeded; the result is then whatever the base
		// class evaluation returns.
		return super.evaluateFormulas(session);
	}
	
	@Override
	public String validate(UserAction app, String pageID) {
		
		StringBuilder sb = new StringBuilder(); // error / warning messages
		// errStartPos and errLen are shared by every check; parseInternal fills them, and they are
		// read only in the error branch right after that call.
		IntBox errStartPos = new IntBox();
		IntBox errLen = new IntBox();
		
		// check the formula for text
		int formulaResult = Formula.parseInternal(app, textSpec, null, textFormula, errStartPos, errLen);
        // A parse result of 1 binds the formula to the shared app.valueHolder formula and records
        // no message; any other nonzero result is reported with its error position, and 0 leads on
        // to the type check.
        if(formulaResult == 1) {
            // re-use the existing value
            textFormula.ref = app.valueHolder.ref;
        }
		else if(formulaResult != 0)
			UserAction.appendFormulaError(sb, pageID, "", getItemType(), id, 
					StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "Text"), 
					formulaResult, textSpec, errStartPos.count, errLen.count);
		else if(textFormula.ref.getType() != 1) {
			// Type code 1 is required here and is reported as TypeString; the two placeholders are
			// the property label and the expected type name.
			String[] placeholders = new String[2];
			placeholders[0] = StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "Text");
			placeholders[1] = LanguageManager.getMainString("TypeString");
			UserAction.appendValidationError(sb, pageID, "", getItemType(), 
					id, StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), placeholders));
		}
		
		// check the formula for fontFamily
		formulaResult = Formula.parseInternal(app, fontFamilySpec, null, fontFamilyFormula, errStartPos, errLen);
        if(formulaResult == 1) {
            // re-use the existing value
            fontFamilyFormula.ref = app.valueHolder.ref;
        }
		else if(formulaResult != 0)
			UserAction.appendFormulaError(sb, pageID, "", getItemType(), id, 
					StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "FontFamily"), 
					formulaResult, fontFamilySpec, errStartPos.count, errLen.count);
		else if(fontFamilyFormula.ref.getType() != 1) {
			String[] placeholders = new String[2];
			placeholders[0] = StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "FontFamily");
			placeholders[1] = LanguageManager.getMainString("TypeString");
			UserAction.appendValidationError(sb, pageID, "", getItemType(), 
					id, StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), placeholders));
		}

		// check the formula for fontSize
		formulaResult = Formula.parseInternal(app, fontSizeSpec, null, fontSizeFormula, errStartPos, errLen);
        // Unlike the other specs, a result of 1 re-parses the size from the literal "-1"; that
        // call's return value is ignored, so no message is added.
        if(formulaResult == 1) {
        	// bind the formula to "-1" instead
        	String tmpFormula = "-1";
        	Formula.parseInternal(app, tmpFormula, null, fontSizeFormula, errStartPos, errLen);
        }
		else if(formulaResult != 0)
			UserAction.appendFormulaError(sb, pageID, "", getItemType(), id, 
					StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "FontSize"), 
					formulaResult, fontSizeSpec, errStartPos.count, errLen.count);
		else if(fontSizeFormula.ref.getType() != 2) {
			// Font size must produce type code 2, which is reported as TypeNumber.
			String[] placeholders = new String[2];
			placeholders[0] = StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "FontSize");
			placeholders[1] = LanguageManager.getMainString("TypeNumber");
			UserAction.appendValidationError(sb, pageID, "", getItemType(), 
					id, StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), placeholders));
		}
		
		// check the formula for foreground color
		formulaResult = Formula.parseInternal(app, foregroundSpec, null, foregroundFormula, errStartPos, errLen);
        if(formulaResult == 1) {
            // re-use the existing value
        	foregroundFormula.ref = app.valueHolder.ref;
        }
		else if(formulaResult != 0)
			UserAction.appendFormulaError(sb, pageID, "", getItemType(), id, 
					StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "ForegroundColor"), 
					formulaResult, foregroundSpec, errStartPos.count, errLen.count);
		else if(foregroundFormula.ref.getType() != 1) {
			String[] placeholders = new String[2];
			placeholders[0] = StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "ForegroundColor");
			placeholders[1] = LanguageManager.getMainString("TypeString");
			UserAction.appendValidationError(sb, pageID, "", getItemType(), 
					id, StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), placeholders));
		}
		
		// check the formula for background color
		formulaResult = Formula.parseInternal(app, backgroundSpec, null, backgroundFormula, errStartPos, errLen);
        if(formulaResult == 1) {
            // re-use the existing value
        	backgroundFormula.ref = app.valueHolder.ref;
        }
		else if(formulaResult != 0)
			UserAction.appendFormulaError(sb, pageID, "", getItemType(), id, 
					StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "BackgroundColor"), 
					formulaResult, backgroundSpec, errStartPos.count, errLen.count);
		else if(backgroundFormula.ref.getType() != 1) {
			String[] placeholders = new String[2];
			placeholders[0] = StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "BackgroundColor");
			placeholders[1] = LanguageManager.getMainString("TypeString");
			UserAction.appendValidationError(sb, pageID, "", getItemType(), 
					id, StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), placeholders));
		}

		// Base class messages follow this control's messages on a new line.
		String validateStr = super.validate(app, pageID);
		// An empty base result adds nothing; the newline goes in only when both parts have text,
		// so "A" and "B" give "A\nB".
		if(!StringUtils.isEmpty(validateStr) && sb.length() > 0)
			sb.append('\n');
		return sb.append(validateStr).toString();
	}

	/**
	 * Splits each entry at its first colon. "txt:'Hi'" gives key "txt" and value "'Hi'", and
	 * "a:b:c" gives key "a" and value "b:c". An entry without a colon is a key with an empty
	 * value, and an entry starting with a colon is skipped.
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

			// A later entry overrides an earlier one with the same key; keys not matched here are
			// passed to setProperty.
			if(prop.equals("txt"))
				textSpec = UserAction.unquote(val);
			else if(prop.equals("sel"))
				selected = UserAction.parseYesNo(val, false);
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
			else if(prop.equals("jst")) {
				// Matching ignores case; any other value leaves justification unchanged, so it
				// keeps its previous value, which is 0 by default.
				if(val.toLowerCase().equals("l"))
					justification = 0;
				else if(val.toLowerCase().equals("r"))
					justification = 1;
				else if(val.toLowerCase().equals("c"))
					justification = 2;
			}
			else
				setProperty(prop, val);
		}
	}
	
}
