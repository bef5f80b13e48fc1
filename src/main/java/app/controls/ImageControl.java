/*
 * An image control whose picture source is a formula. loadProperties reads the source formula
 * text, the placement and the aspect-ratio lock. validate compiles the source into
 * imageSourceResult and checks that its result type is 1. evaluateFormulas evaluates that compiled
 * formula for a session and stores the result under the control id plus ".ImageSource".
 */
package app.controls;

import java.util.ArrayList;

import app.flow.BaseControl;
import util.RefHolder;
import util.SessionHolder;
import util.StringUtils;
import flow.UserAction;
import app.language.LanguageManager;
import formula.Formula;
import session.ClientSession;
import util.IntBox;

public final class ImageControl extends BaseControl {
	/**
	 * Set from the "pl" entry, where f gives 1, tl gives 2, tr gives 3, bl gives 4 and br gives 5;
	 * any other non-empty value gives 0.
	 */
	public int imagePlacement = 0;
	public String imageSourceFormula;
	private RefHolder imageSourceResult;
	
	public ImageControl() {
		super();
		
		imageSourceResult = new RefHolder();
		
		properties.add(new PropertyDef("ImageSource", 6, 0));
		properties.add(new PropertyDef("LockAspectRatio", 3, 0));
		properties.add(new PropertyDef("ImagePlacement", 7, 0));

		events.add(new EventDef("Click"));
		
		this.defaultEvent = "Click"; 
		// aspectRatioLocked starts false, and in this class it is changed only by the 'lar' entry.
		this.aspectRatioLocked = false;
	}

	@Override
	public String getItemType() {
		return "FCImage";
	}
	
	/**
	 * Evaluate property formulas for this item and save the results in the session's context values.
	 */
	@Override
	public boolean evaluateFormulas(ClientSession session) {	
		SessionHolder result = new SessionHolder();
		
		// A non-zero return means the evaluation failed. The error names ImageSource, and the
		// method returns false without calling the base.
		if(this.imageSourceResult.ref.evaluateWithResult(session, result) !=0) {
			session.error(StringUtils.formatWithString(LanguageManager.getString(0,"EvalFormulaErr"), 
					StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), "ImageSource")));
			return false;
		}
		
		session.appState.protocolMappings.put(this.id + ".ImageSource", result.session);
		// The base class is evaluated only after ImageSource is stored. This method returns
		// what the base call returns.
		return super.evaluateFormulas(session);
	}

	@Override
	public String validate(UserAction appDef, String propertyName) {
		IntBox startPosition = new IntBox();
		IntBox startLine = new IntBox();
		
		StringBuilder b = new StringBuilder();
		
		int result = Formula.parseInternal(
				appDef,
				this.imageSourceFormula, 
				null, 
				this.imageSourceResult, 
				startPosition, 
				startLine
		);
		
		// A return of 1 is not reported; the holder takes appDef.valueHolder's formula in place of
		// the parsed one.
		if(result == 1) {
			this.imageSourceResult.ref = appDef.valueHolder.ref;
		} else if(result != 0) {
			UserAction.appendFormulaError(b, propertyName, "", getItemType(), id, StringUtils.formatWithString(
					LanguageManager.getMainString("FormulaSpecProperty"), "ImageSource"),
					result, this.imageSourceFormula, startPosition.count, startLine.count);
		} else if(this.imageSourceResult.ref.getType() != 1) {
			String[] placeholders = { StringUtils.formatWithString(
					LanguageManager.getMainString("FormulaSpecProperty"), "ImageSource"),
					LanguageManager.getMainString("TypeString")
			};
			
			LanguageManager.getMainString("TypeString");
			
			UserAction.appendValidationError(b, propertyName, "", this.getItemType(), id, 
					StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), placeholders));
		}
		
		// Base messages follow this control's messages, with a newline only when both are
		// non-empty.
		String temp = super.validate(appDef, propertyName);
		if(StringUtils.isEmpty(temp) == false) {
			if(b.length() > 0)
				b.append('\n');
			
			b.append(temp);
		}
		return b.toString();
	}
	
	public void loadProperties(ArrayList<String> properties) {
		
		String key, value;
		String statement;
		int pos;
		
		for(int i = 0; i < properties.size(); i++) {
			statement = properties.get(i);
			
			pos = statement.indexOf(':');
			// Entries with no colon, a leading colon or an empty value are skipped, so "pl:"
			// leaves the placement unchanged rather than resetting it to 0.
			if(pos < 1 || pos == statement.length() - 1)
				continue;
			
			key = statement.substring(0, pos);
			value = statement.substring(pos + 1);
			
			if(key.equals("is")) {
				this.imageSourceFormula = UserAction.unquote(value);
			} else if(key.equals("pl")) {
				if(value.equals("f")) {
					this.imagePlacement = 1;
				} else if(value.equals("tl")) {
					this.imagePlacement = 2;
				} else if(value.equals("tr")) {
					this.imagePlacement = 3;
				} else if(value.equals("bl")) {
					this.imagePlacement = 4;
				} else if(value.equals("br")) {
					this.imagePlacement = 5;
				} else {
					this.imagePlacement = 0;
				}
			} else if(key.equals("lar")) {
				this.aspectRatioLocked = UserAction.parseYesNo(value, false);
			} else {
				this.setProperty(key, value);
			}
		}
	}
}
