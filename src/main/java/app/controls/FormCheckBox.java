/*
 * Models a checkbox placed on a form: loadProperties fills its caption, checked state and style
 * settings from "key:value" strings, validate parses the caption and style strings as formulas and
 * checks their result types, and evaluateFormulas runs those parsed formulas against a client
 * session and stores each result under its property name. The RefHolder fields are the state
 * shared by the last two steps: validate parses into them and evaluateFormulas evaluates what they
 * hold, so validate is expected to run first. The constructor registers the properties and events
 * the control exposes, with "Changed" as the default event.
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

// A CheckBox control on a Form.
public final class FormCheckBox extends BaseControl
{
	/**
	 * Style and state flags, set only from the "bld", "und", "itl" and "chk" entries in
	 * loadProperties and read through the getters below; each stays false when its key is absent.
	 */
	private boolean bold = false;
	private boolean underline = false;
	private boolean italic = false;
	private boolean checked = false;

	// Justification for the text caption. 0=left 1=right 2=center.
	private int justification = 0;

	/**
	 * Raw property strings as loaded, each holding formula source; validate parses every one of
	 * them, including an empty default.
	 */
	private String	fontSize = "";
	private String	fontFamily = "";
	private String	foregroundColor = "";
	private String	backgroundColor = "";
	private String	text = "";

	// The formulas needed for evaluation
	public RefHolder textFormula = new RefHolder();
	public RefHolder fontFamilyFormula = new RefHolder();
	public RefHolder fontSizeFormula = new RefHolder();
	public RefHolder foregroundColorFormula = new RefHolder();
	public RefHolder backgroundColorFormula = new RefHolder();


	/**
	 * The order of the add calls fixes the order of the properties and events lists; only
	 * "BackgroundColor" is registered with the extra true argument.
	 */
	public FormCheckBox()
	{
		properties.add(new PropertyDef("TabIndex",2,0));
		properties.add(new PropertyDef("Text",6,0));
		properties.add(new PropertyDef("Checked",3,0));
		properties.add(new PropertyDef("HasFocus",3,0));

		// Style controls
		properties.add(new PropertyDef("FontSize",6,0));
		properties.add(new PropertyDef("FontFamily",6,0));
		properties.add(new PropertyDef("ForegroundColor",6,0));
		properties.add(new PropertyDef("BackgroundColor",6,0,true));
		properties.add(new PropertyDef("Bold",3,0));
		properties.add(new PropertyDef("Italic",3,0));
		properties.add(new PropertyDef("Underline",3,0));
		properties.add(new PropertyDef("Justification",7,0));

		events.add(new EventDef("GotFocus"));
		events.add(new EventDef("LostFocus"));
		events.add(new EventDef("Changed"));

		defaultEvent = "Changed";
	}		// Constructor



	@Override
	public String getItemType()
	{
		// The type name that validate passes into every error message to identify the kind of
		// control.
		return "FCCheckBox";
	}	// getItemType



	/**
	 * Evaluates the five parsed formulas in a fixed order: caption, font family, font size,
	 * foreground color, background color. The first one whose evaluateWithResult returns nonzero
	 * is reported through the session with its property name in the message and ends the method
	 * with false, so later properties are neither evaluated nor stored and the base evaluation is
	 * skipped.
	 */
	@Override
	public boolean evaluateFormulas(ClientSession session)
	{
		// One holder is reused for every evaluation; each result is read from it right after its
		// own evaluation, before the next call overwrites it.
		SessionHolder	sessionHolder = new SessionHolder();

		// Get the evaluated text
		if (textFormula.ref.evaluateWithResult(session,sessionHolder) != 0)
		{
			session.reportError(StringUtils.formatWithString(LanguageManager.getString(0,"EvalFormulaErr"),
									  StringUtils.formatWithString(LanguageManager.getString(0,"FormulaSpecProperty"),
																			 "Text")));
			return false;
		}
		// storeValue is reached only after a successful evaluation, so a failing formula stores no
		// new value for its property.
		storeValue("Text",sessionHolder.session,session);

		// Font family formula
		if (fontFamilyFormula.ref.evaluateWithResult(session,sessionHolder) != 0)
		{
			session.reportError(StringUtils.formatWithString(LanguageManager.getString(0,"EvalFormulaErr"),
									  StringUtils.formatWithString(LanguageManager.getString(0,"FormulaSpecProperty"),
																			 "FontFamily")));
			return false;
		}
		storeValue("FontFamily",sessionHolder.session,session);

		// Font size formula
		if (fontSizeFormula.ref.evaluateWithResult(session,sessionHolder) != 0)
		{
			session.reportError(StringUtils.formatWithString(LanguageManager.getString(0,"EvalFormulaErr"),
									  StringUtils.formatWithString(LanguageManager.getString(0,"FormulaSpecProperty"),
																			 "FontSize")));
			return false;
		}
		storeValue("FontSize",sessionHolder.session,session);

		// Foreground color formula
		if (foregroundColorFormula.ref.evaluateWithResult(session,sessionHolder) != 0)
		{
			session.reportError(StringUtils.formatWithString(LanguageManager.getString(0,"EvalFormulaErr"),
									  StringUtils.formatWithString(LanguageManager.getString(0,"FormulaSpecProperty"),
																			 "ForegroundColor")));
			return false;
		}
		storeValue("ForegroundColor",sessionHolder.session,session);

		// Background color formula
		if (backgroundColorFormula.ref.evaluateWithResult(session,sessionHolder) != 0)
		{
			session.reportError(StringUtils.formatWithString(LanguageManager.getString(0,"EvalFormulaErr"),
									  StringUtils.formatWithString(LanguageManager.getString(0,"FormulaSpecProperty"),
																			 "BackgroundColor")));
			return false;
		}
		storeValue("BackgroundColor",sessionHolder.session,session);

		// Reached only when all five formulas succeeded; the base class result becomes this
		// method's result.
		return super.evaluateFormulas(session);
	}		// evaluateFormulas



	/**
	 * Parses each formula-bearing string into its RefHolder and collects every problem as message
	 * text instead of stopping; an empty result means neither this control nor the base class
	 * found an error.
	 */
	@Override
	public String validate(UserAction app, String prefix)
	{
		StringBuilder		output = new StringBuilder();
		// startPos and endPos receive the span of a parse error; one pair is shared by all
		// properties because each parse overwrites them before they are read.
		IntBox					startPos = new IntBox(), endPos = new IntBox();
		int							result;

		// Text formula
		result = Formula.parseInternal(app,text,null,textFormula,startPos,endPos);
		// Three cases of parseInternal's result are handled: 1 copies the formula held in
		// app.valueHolder into the holder, any other nonzero value is a parse error reported with
		// the source text and its span, and 0 means the parse succeeded, after which the formula's
		// type must be 1, the type the message names as a string.
		if (result == 1)
			textFormula.ref = app.valueHolder.ref;
		else if (result != 0)
		{
			UserAction.appendFormulaError(output,prefix,"",getItemType(),id,
																			StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"),
																																	 "Text"),
																			result,text,startPos.count,endPos.count);
		}
		else if (textFormula.ref.getType() != 1)
		{
			String[]	args = new String[] { StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"),"Text"),
																		LanguageManager.getMainString("TypeString") };

			UserAction.appendValidationError(output,prefix,"",getItemType(),id,
																					StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"),args));
		}

		// Font family
		result = Formula.parseInternal(app,fontFamily,null,fontFamilyFormula,startPos,endPos);
		if (result == 1)
			fontFamilyFormula.ref = app.valueHolder.ref;
		else if (result != 0)
		{
			UserAction.appendFormulaError(output,prefix,"",getItemType(),id,
																			StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"),
																																	 "FontFamily"),
																			result,fontFamily,startPos.count,endPos.count);
		}
		else if (fontFamilyFormula.ref.getType() != 1)
		{
			String[]	args = new String[] { StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"),"FontFamily"),
																		LanguageManager.getMainString("TypeString") };

			UserAction.appendValidationError(output,prefix,"",getItemType(),id,
																					StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"),args));
		}

		// Font size
		result = Formula.parseInternal(app,fontSize,null,fontSizeFormula,startPos,endPos);
		// Font size differs from the other properties: on result 1 the holder is re-parsed from
		// the literal "-1" instead of taken from app.valueHolder, and after a successful parse its
		// type must be 2, which the message names as a number.
		if (result == 1)
			Formula.parseInternal(app,"-1",null,fontSizeFormula,startPos,endPos);
		else if (result != 0)
		{
			UserAction.appendFormulaError(output,prefix,"",getItemType(),id,
																			StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"),
																																	 "FontSize"),
																			result,fontSize,startPos.count,endPos.count);
		}
		else if (fontSizeFormula.ref.getType() != 2)
		{
			String[]	args = new String[] { StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"),"FontSize"),
																		LanguageManager.getMainString("TypeNumber") };

			UserAction.appendValidationError(output,prefix,"",getItemType(),id,
																					StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"),args));
		}

		// Foreground color
		result = Formula.parseInternal(app,foregroundColor,null,foregroundColorFormula,startPos,endPos);
		if (result == 1)
			foregroundColorFormula.ref = app.valueHolder.ref;
		else if (result != 0)
		{
			UserAction.appendFormulaError(output,prefix,"",getItemType(),id,
																			StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"),
																																	 "ForegroundColor"),
																			result,foregroundColor,startPos.count,endPos.count);
		}
		else if (foregroundColorFormula.ref.getType() != 1)
		{
			String[]	args = new String[] { StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"),
																														 "ForegroundColor"),
																		LanguageManager.getMainString("TypeString") };

			UserAction.appendValidationError(output,prefix,"",getItemType(),id,
																					StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"),args));
		}

		// Background color
		result = Formula.parseInternal(app,backgroundColor,null,backgroundColorFormula,startPos,endPos);
		if (result == 1)
			backgroundColorFormula.ref = app.valueHolder.ref;
		else if (result != 0)
		{
			UserAction.appendFormulaError(output,prefix,"",getItemType(),id,
																			StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"),
																																	 "BackgroundColor"),
																			result,backgroundColor,startPos.count,endPos.count);
		}
		else if (backgroundColorFormula.ref.getType() != 1)
		{
			String[]	args = new String[] { StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"),
																														 "BackgroundColor"),
																		LanguageManager.getMainString("TypeString") };

			UserAction.appendValidationError(output,prefix,"",getItemType(),id,
																					StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"),args));
		}

		// Every property is checked even after an earlier error, so one pass reports all problems.
		// The base validation is appended last, on a new line.
		String baseMessages = super.validate(app,prefix);
		// The newline is added only when both parts have text, so no blank line appears: output
		// "A" with base "B" gives "A\nB", and empty output with base "B" gives just "B".
		if (!StringUtils.isEmpty(baseMessages) && output.length() > 0)
			output.append('\n');
		return output.append(baseMessages).toString();
	}		// validate



	public int getJustification()
	{
		return justification;
	}		// getJustification



	public boolean getBold()
	{
		return bold;
	}		// getBold



	public boolean getChecked()
	{
		return checked;
	}		// getChecked



	public boolean getItalic()
	{
		return italic;
	}		// getItalic



	public boolean getUnderline()
	{
		return underline;
	}		// getUnderline



	/**
	 * Each entry is a key, then an optional colon and value; only the first colon splits, so
	 * "fgc:a:b" gives key "fgc" and value "a:b". Each recognised key assigns its field directly,
	 * so a later duplicate overwrites an earlier one, and unrecognised keys are handed to
	 * setProperty.
	 */
	public void loadProperties(ArrayList<String> propertyStrings)
	{
		String		key,property;
		int				x,pos;

		for (x=0; x<propertyStrings.size(); x++)
		{
			property = propertyStrings.get(x);

			pos = property.indexOf(':');
			// With no colon the whole entry is the key and the value is empty, so "chk" gives key
			// "chk" and value ""; a colon at position 0 leaves no key, so that entry is skipped.
			if (pos == -1)
				pos = property.length();
			else if (pos == 0)
				continue;

			key = property.substring(0,pos);
			// When pos was set to the full length above, substring(pos + 1) would throw
			// StringIndexOutOfBoundsException, so the empty string is used instead.
			property = (pos == property.length()) ?
									"" : property.substring(pos + 1);

			// Text-like values pass through UserAction.unquote, and flag values through
			// UserAction.parseYesNo with false as its fallback argument.
			if (key.equals("txt"))
				text = UserAction.unquote(property);
			else if (key.equals("chk"))
				checked = UserAction.parseYesNo(property,false);
			else if (key.equals("fsz"))
				fontSize = UserAction.unquote(property);
			else if (key.equals("ffm"))
				fontFamily = UserAction.unquote(property);
			else if (key.equals("fgc"))
				foregroundColor = UserAction.unquote(property);
			else if (key.equals("bkc"))
				backgroundColor = UserAction.unquote(property);
			else if (key.equals("itl"))
				italic = UserAction.parseYesNo(property,false);
			else if (key.equals("bld"))
				bold = UserAction.parseYesNo(property,false);
			else if (key.equals("und"))
				underline = UserAction.parseYesNo(property,false);
			else if (key.equals("jst"))
			{
				// The match ignores case, so "R" and "r" both give 1; any other value leaves
				// justification as it was.
				if (property.toLowerCase().equals("l"))
					justification = 0;
				else if (property.toLowerCase().equals("r"))
					justification = 1;
				else if (property.toLowerCase().equals("c"))
					justification = 2;
			}
			else
				setProperty(key,property);
		}
	}		// loadProperties

}		// class FormCheckBox
