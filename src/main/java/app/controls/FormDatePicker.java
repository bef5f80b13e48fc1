/*
 * Models a date picker on a form: loadProperties sets its date range, long-format flag and style
 * from "key:value" strings, validate checks the range and parses the four style strings into
 * formulas, and evaluateFormulas evaluates those formulas and writes each result into the
 * session's protocolMappings under the control id plus a property suffix. validate fills the
 * private RefHolder fields that evaluateFormulas reads, so validate is expected to run first. The
 * range starts fully open, because the constructor sets minDate and maxDate to DateUtils.minDate()
 * and DateUtils.maxDate().
 */
package app.controls;

import java.util.ArrayList;
import java.util.Date;

import flow.UserAction;
import app.flow.BaseControl;
import app.language.LanguageManager;
import formula.Formula;
import session.ClientSession;
import util.DateUtils;
import util.IntBox;
import util.RefHolder;
import util.SessionHolder;
import util.StringUtils;

// A date picker control that sits on a Form
public final class FormDatePicker extends BaseControl
{
	// The current value the date picker has been set to
	public Date	value;

	/**
	 * Style flags, set only from the "bld", "und" and "itl" entries in loadProperties; each stays
	 * false when its key is absent.
	 */
	public boolean		bold = false;
	public boolean		underline = false;
	public boolean		italic = false;

	// If true, the long date format is used.
	public boolean		useLongFormat = false;

	// Justification for the text displayed. 0=left 1=right 2=center.
	public int				justification = 0;

	// The string values for these properties can hold formulas.
	// The parsed formulas are kept so they can be evaluated later.
	public String			fontSize = "";
	public String			fontFamily = "";
	public String			foregroundColor = "";
	public String			backgroundColor = "";
	/**
	 * Filled by validate and evaluated by evaluateFormulas; there is no caption formula here, so
	 * only these four style formulas exist.
	 */
	private RefHolder	fontFamilyFormula = new RefHolder();
	private RefHolder	fontSizeFormula = new RefHolder();
	private RefHolder	foregroundColorFormula = new RefHolder();
	private RefHolder	backgroundColorFormula = new RefHolder();

	// The minimum and maximum date values that are accepted
	public Date				minDate;

	/**
	 * Defaults to DateUtils.maxDate(); while it holds that value, validate skips the range check
	 * entirely.
	 */
	public Date				maxDate;


	/**
	 * Besides registering properties and events, the constructor marks the control resizable and
	 * opens the date range; loadProperties replaces minDate or maxDate only when their entries
	 * carry a non-empty value.
	 */
	public FormDatePicker()
	{
		properties.add(new PropertyDef("TabIndex",2,0));
		properties.add(new PropertyDef("Value",5,0));
		properties.add(new PropertyDef("UseLongFormat",3,0));
		properties.add(new PropertyDef("MinDate",5,0));
		properties.add(new PropertyDef("MaxDate",5,0));
		properties.add(new PropertyDef("FontSize",6,0));
		properties.add(new PropertyDef("FontFamily",6,0));
		properties.add(new PropertyDef("ForegroundColor",6,0));
		properties.add(new PropertyDef("BackgroundColor",6,0,true));
		properties.add(new PropertyDef("Bold",3,0));
		properties.add(new PropertyDef("Italic",3,0));
		properties.add(new PropertyDef("Underline",3,0));
		properties.add(new PropertyDef("Justification",7,0));
		properties.add(new PropertyDef("HasFocus",3,0));

		events.add(new EventDef("GotFocus"));
		events.add(new EventDef("LostFocus"));
		events.add(new EventDef("Changed"));

		defaultEvent = "Changed";

		resizable = true;

		minDate = DateUtils.minDate();
		maxDate = DateUtils.maxDate();
	}		// constructor



	@Override
	public String getItemType()
	{
		return "FCDatePicker";
	}		// getItemType



	// Evaluates the style formulas and stores the results in the form state.
	@Override
	public boolean evaluateFormulas(ClientSession session)
	{
		// One holder is reused for all four evaluations; each result is read right after its own
		// evaluation, before the next call overwrites it.
		SessionHolder	sessionHolder = new SessionHolder();

		// Font family formula
		if (fontFamilyFormula.ref.evaluateWithResult(session,sessionHolder) != 0)
		{
			session.reportError(StringUtils.formatWithString(LanguageManager.getString(0,"EvalFormulaErr"),
									  StringUtils.formatWithString(LanguageManager.getString(0,"FormulaSpecProperty"),
																			 "FontFamily")));
			// The first failing formula ends the method, so the remaining properties are neither
			// evaluated nor written and the base evaluation is skipped.
			return false;
		}
		// The key joins the control id and the property name, so a control with id "dp1" stores
		// its font family under "dp1.FontFamily".
		session.appState.protocolMappings.put(id + ".FontFamily",sessionHolder.session);

		// Font size formula
		if (fontSizeFormula.ref.evaluateWithResult(session,sessionHolder) != 0)
		{
			session.reportError(StringUtils.formatWithString(LanguageManager.getString(0,"EvalFormulaErr"),
									  StringUtils.formatWithString(LanguageManager.getString(0,"FormulaSpecProperty"),
																			 "FontSize")));
			return false;
		}
		session.appState.protocolMappings.put(id + ".FontSize",sessionHolder.session);

		// Foreground color formula
		if (foregroundColorFormula.ref.evaluateWithResult(session,sessionHolder) != 0)
		{
			session.reportError(StringUtils.formatWithString(LanguageManager.getString(0,"EvalFormulaErr"),
									  StringUtils.formatWithString(LanguageManager.getString(0,"FormulaSpecProperty"),
																			 "ForegroundColor")));
			return false;
		}
		session.appState.protocolMappings.put(id + ".ForegroundColor",sessionHolder.session);

		// Background color formula
		if (backgroundColorFormula.ref.evaluateWithResult(session,sessionHolder) != 0)
		{
			session.reportError(StringUtils.formatWithString(LanguageManager.getString(0,"EvalFormulaErr"),
									  StringUtils.formatWithString(LanguageManager.getString(0,"FormulaSpecProperty"),
																			 "BackgroundColor")));
			return false;
		}
		session.appState.protocolMappings.put(id + ".BackgroundColor",sessionHolder.session);

		// Reached only when all four formulas succeeded; the base class result becomes this
		// method's result.
		return super.evaluateFormulas(session);
	}		// evaluateFormulas



	/**
	 * Checks the date range, then parses each style string into its RefHolder, collecting every
	 * problem as message text instead of stopping; an empty result means neither this control nor
	 * the base class found an error.
	 */
	@Override
	public String validate(UserAction app, String prefix)
	{
		StringBuilder		output = new StringBuilder();
		IntBox					startPos = new IntBox(), endPos = new IntBox();
		int							result;

		// Check the range min and max dates.
		if ((DateUtils.compareDates(maxDate,DateUtils.maxDate()) != 0) &&
				(DateUtils.compareDates(maxDate,minDate) < 0))
		{
			// Raised only when maxDate differs from the default maximum and compares strictly
			// before minDate; equal minimum and maximum dates pass.
			UserAction.appendValidationError(output,prefix,"",getItemType(),
																			id,
																			LanguageManager.getMainString("ValidErr_MaxDateLTMinDate"));
		}

		// Font family
		result = Formula.parseInternal(app,fontFamily,null,fontFamilyFormula,startPos,endPos);
		// As in FormCheckBox, result 1 copies the formula from app.valueHolder, other nonzero
		// values are parse errors reported with their span, and 0 requires the formula's type to
		// be 1, the type the message names as a string.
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
		// On result 1 the font size holder is re-parsed from the literal "-1" instead of taken
		// from app.valueHolder; after a successful parse its type must be 2, which the message
		// names as a number.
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

		// All properties are checked even after an error, so one pass reports every problem. The
		// base validation is appended last, on a new line.
		String baseMessages = super.validate(app,prefix);
		// The newline is added only when both parts have text: output "A" with base "B" gives
		// "A\nB", and empty output with base "B" gives just "B".
		if (!StringUtils.isEmpty(baseMessages) && output.length() > 0)
			output.append('\n');
		return output.append(baseMessages).toString();
	}		// validate



	/**
	 * Splits each entry at its first colon exactly as FormCheckBox does, so an entry without a
	 * colon becomes a key with an empty value and one starting with a colon is skipped. Recognised
	 * keys assign their fields directly, so later duplicates win, and unrecognised keys go to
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
			if (pos == -1)
				pos = property.length();
			else if (pos == 0)
				continue;

			key = property.substring(0,pos);
			// When pos equals the full length, substring(pos + 1) would throw
			// StringIndexOutOfBoundsException, so the empty string is used instead.
			property = (pos == property.length()) ?
									"" : property.substring(pos + 1);

			if (key.equals("max"))
			{
				// An empty value keeps the current maxDate, so "max:" alone leaves the constructor
				// default; a non-empty value is parsed with the pattern "yyyyMMdd", a four-digit
				// year followed by a two-digit month and day.
				if (!StringUtils.isEmpty(property))
					maxDate = DateUtils.parseDate(property,"yyyyMMdd");
			}
			else if (key.equals("min"))
			{
				if (!StringUtils.isEmpty(property))
					minDate = DateUtils.parseDate(property,"yyyyMMdd");
			}
			else if (key.equals("long"))
				useLongFormat = UserAction.parseYesNo(property,false);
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
				// The match ignores case, so "C" and "c" both give 2; any other value leaves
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
		}		// for x++

		// A maximum equal to the minimum possible date means no maximum.
		if (DateUtils.compareDates(maxDate,DateUtils.minDate()) == 0)
			maxDate = DateUtils.maxDate();
	}		// loadProperties

}		// class FormDatePicker
