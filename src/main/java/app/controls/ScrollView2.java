/*
 * Defines a scrolling container control whose only formula of its own is its background color.
 * parseProperties reads the "bkc" spec, and validate compiles and type-checks it before appending
 * the container's validation. evaluateFormulas publishes the value in protocolMappings under
 * "<id>.BackgroundColor" and then defers to the container's evaluation. countId also walks the
 * direct children.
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

public final class ScrollView2 extends ControlContainer {

	// parsed properties
	public String backgroundSpec;

	private RefHolder backgroundFormula = new RefHolder();

	public ScrollView2() {
		
		backgroundSpec = "";

		properties.add(new PropertyDef("BackgroundColor", 6, 0, true));
		
	}

	/**
	 * Counts this control's own IDs through the base class, then asks each direct child to count
	 * its IDs into the same map.
	 */
	@Override
	public void countId(HashMap<String, Integer> idMap) {

		// count the ID's of the ScrollView itself
		super.countId(idMap);
		
		// then also count the ID's of the children
		for(int i=0; i<children.size(); i++)
			children.get(i).countId(idMap);
	}

	
	@Override
	public String getItemType() {
		return "FCScrollView";
	}

	@Override
	public boolean evaluateFormulas(ClientSession session) {

		SessionHolder sessionHolder = new SessionHolder();

		// A failing BackgroundColor formula makes this method return false.
		if (backgroundFormula.ref.evaluateWithResult(session, sessionHolder) != 0) {
			// The error names the BackgroundColor property, and the base class formulas are
			// skipped when this evaluation fails.
			session.reportError(StringUtils.formatWithString(
					LanguageManager.getString(0, "EvalFormulaErr"), 
				    StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), 
				    "BackgroundColor")));
			return false;
		}
		session.appState.protocolMappings.put(id + ".BackgroundColor", sessionHolder.session);

		// call super method and return its result
		return super.evaluateFormulas(session);
	}
	
	@Override
	public String validate(UserAction app, String pageID) {
		
		StringBuilder sb = new StringBuilder(); // error / warning messages
		IntBox errStartPos = new IntBox();
		IntBox errLen = new IntBox();
		
		// check the formula for background color
		int formulaResult = Formula.parseInternal(app, backgroundSpec, null, backgroundFormula, errStartPos, errLen);
        // A result of 1 reuses app.valueHolder's formula without a message, any other nonzero
        // result is reported with its position, and 0 requires type code 1.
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
	 * Stricter than sibling controls: entries with no colon, a leading colon or a trailing colon
	 * are all skipped. So "bkc:" leaves backgroundSpec unchanged, while "bkc:'x'" sets it.
	 */
	public void parseProperties(ArrayList<String> properties) {
		for (int i = 0; i < properties.size(); i++) {
			String pv = properties.get(i);
			String prop = "";
			String val = "";
			int pos = pv.indexOf(':');
			if (pos == -1) { // no colon, skipped
				continue;
			} else if (pos == 0 || pos == pv.length() - 1) { // no property name or no value, invalid
				continue;
			} else {
				prop = pv.substring(0, pos);
				val = pv.substring(pos + 1);
			}

			// Only "bkc" is handled here; every other key goes to setProperty.
			if(prop.equals("bkc"))
				backgroundSpec = UserAction.unquote(val);
			else
				setProperty(prop, val);
		}
	}
	
}
