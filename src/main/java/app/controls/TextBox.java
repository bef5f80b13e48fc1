/*
 * A text input control whose constructor registers its properties and events and pairs six formula
 * holders with property names. parseProperties copies serialized name:value entries into fields.
 * validate parses the six formula strings into those holders and checks their result types.
 * evaluateFormulas then evaluates the holders and stores each result in the session. validate must
 * therefore run before evaluateFormulas, because a holder contains an expression only after it has
 * been parsed.
 */
package app.controls;

import android.util.Pair;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import flow.UserAction;
import app.flow.BaseControl;
import app.flow.FormatTypeMapper;
import app.flow.VerticalAlignment;
import app.language.LanguageManager;
import formula.Formula;
import session.ClientSession;
import util.IntBox;
import util.RefHolder;
import util.SessionHolder;
import util.StringUtils;

public final class TextBox extends BaseControl {
	public boolean bold = false;
	private boolean password = false;
	public String text = "";
	/**
	 * Set from the "max" entry; a value that does not parse as an int gives 0.
	 */
	public int maxLength;
	private boolean multiline = false;
	public boolean underline = false;
	public boolean italic = false;
	public boolean readOnly = false;
	/**
	 * Receives the raw "kt" value through setType; the value is interpreted inside
	 * FormatTypeMapper.
	 */
	private FormatTypeMapper keyboardTypes;
	public boolean hasFocus = false;
	/**
	 * Starts at -1 in the constructor and changes only when an "is" entry parses as an int.
	 */
	private int inputSources;
	/**
	 * Set from "jst", case-insensitive: l gives 0, r gives 1 and c gives 2. Any other value keeps
	 * the current setting.
	 */
	public int alignment = 0;
	/**
	 * Starts at the "top" position, and parseProperties replaces it from the "va" entry.
	 */
	public String verticalAlign = VerticalAlignment.positions[VerticalAlignment.findIndex("top", true)];
	public String fontSizeFormula = "";
	public String fontFamilyFormula = "";
	public String foregroundColorFormula = "";
	public String backgroundColorFormula = "";
	/**
	 * Despite lacking the Formula suffix, hintTextColor and hintText are parsed as formulas in
	 * validate, just like the four fields above.
	 */
	public String hintTextColor = "";
	public String hintText = "";
	
	/**
	 * Each holder receives the parsed expression for its matching formula string in validate, and
	 * evaluateFormulas evaluates it.
	 */
	private RefHolder fontSizeExpr;
	private RefHolder fontFamilyExpr;
	private RefHolder foregroundColorExpr;
	private RefHolder backgroundColorExpr;
	
	private RefHolder hintTextColorExpr;
	private RefHolder hintTextExpr;
	
	/**
	 * Pairs each holder with the property name used both in error messages and in the session key.
	 * The order set in the constructor is the order evaluateFormulas follows.
	 */
	private final List<Pair<RefHolder, String>> formulaProperties;
	public TextBox() {
		this.formulaProperties = new LinkedList<Pair<RefHolder, String>>();
		this.keyboardTypes = new FormatTypeMapper();
		this.inputSources = -1;
		this.fontSizeExpr = new RefHolder();
		this.fontFamilyExpr = new RefHolder();
		this.foregroundColorExpr = new RefHolder();
		this.backgroundColorExpr = new RefHolder();
		this.hintTextColorExpr = new RefHolder();
		this.hintTextExpr = new RefHolder();
		this.formulaProperties.add(new Pair<RefHolder, String>(this.fontFamilyExpr, "FontFamily"));
		this.formulaProperties.add(new Pair<RefHolder, String>(this.fontSizeExpr, "FontSize"));
		this.formulaProperties.add(new Pair<RefHolder, String>(this.foregroundColorExpr, "ForegroundColor"));
		this.formulaProperties.add(new Pair<RefHolder, String>(this.backgroundColorExpr, "BackgroundColor"));
		this.formulaProperties.add(new Pair<RefHolder, String>(this.hintTextColorExpr, "HintTextColor"));
		this.formulaProperties.add(new Pair<RefHolder, String>(this.hintTextExpr, "HintText"));
		this.properties.add(new PropertyDef("TabIndex", 2, 0));
		this.properties.add(new PropertyDef("Text", 1, 0));
		this.properties.add(new PropertyDef("MaximumLength", 2, 0));
		this.properties.add(new PropertyDef("Password", 3, 0));
		this.properties.add(new PropertyDef("ReadOnly", 3, 0));
		this.properties.add(new PropertyDef("Multiline", 3, 0));
		this.properties.add(new PropertyDef("HasFocus", 3, 0));
		this.properties.add(new PropertyDef("FontSize", 6, 0));
		this.properties.add(new PropertyDef("FontFamily", 6, 0));
		this.properties.add(new PropertyDef("ForegroundColor", 6, 0));
		this.properties.add(new PropertyDef("BackgroundColor", 6, 0, true));
		this.properties.add(new PropertyDef("Bold", 3, 0));
		this.properties.add(new PropertyDef("Italic", 3, 0));
		this.properties.add(new PropertyDef("Underline", 3, 0));
		this.properties.add(new PropertyDef("InputSources", 1, 0));
		this.properties.add(new PropertyDef("KeyboardType", 1, 0));
		this.properties.add(new PropertyDef("Justification", 1, 0));
		this.properties.add(new PropertyDef("HintText", 1, 0));
		this.properties.add(new PropertyDef("HintTextColor", 1, 0));
		this.properties.add(new PropertyDef("VerticalAlign", 1, 0));
		this.events.add(new EventDef("GotFocus"));
		this.events.add(new EventDef("LostFocus"));
		this.events.add(new EventDef("Changed"));
		this.events.add(new EventDef("KeyPress"));
		this.events.add(new EventDef("Scanned"));
		this.defaultEvent = "LostFocus";
		this.canFocus = true;
	}
	
	/**
	 * Evaluates one holder. A nonzero code from evaluateWithResult counts as failure: it reports a
	 * localized message naming the property and returns false without storing anything. On success
	 * the value goes into protocolMappings under the id, a dot and the property name, e.g. id txt1
	 * with FontSize gives "txt1.FontSize". The method then returns the base evaluation's result.
	 */
	private boolean storeFormula(final ClientSession session, final RefHolder formulaExpr, final String propName) {
		final SessionHolder value = new SessionHolder();
		if (formulaExpr.ref.evaluateWithResult(session, value) != 0) {
			session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), propName)));
			return false;
		}
		session.appState.protocolMappings.put(String.valueOf(id) + "." + propName, value.session);
		return super.evaluateFormulas(session);
	}

	@Override
	public String getItemType() {
		return "FCTextBox";
	}

	@Override
	public boolean evaluateFormulas(final ClientSession session) {
        // Stops at the first failing property, so later entries in the order FontFamily, FontSize,
        // ForegroundColor, BackgroundColor, HintTextColor, HintText stay unstored for that pass.
        for (final Pair<RefHolder, String> property : formulaProperties) {
            if (!storeFormula(session, property.first, property.second)) {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public String validate(UserAction appDef, String newVersionSleIndicator) {
        StringBuilder sb = new StringBuilder();
        // These boxes receive the error position and length from each parse. They are reused for
        // all six formulas and are read only right after the parse that failed.
        final IntBox errorStart = new IntBox();
        final IntBox errorLen = new IntBox();
        // Each of the six blocks follows one pattern. A return of 1 takes the expression from
        // appDef.valueHolder. Any other nonzero return is a syntax error, reported with the
        // formula text and its error position. A return of 0 leads to a result-type check.
        int ret = Formula.parseInternal(appDef, this.fontFamilyFormula, null, this.fontFamilyExpr, errorStart,
                errorLen);
        if (ret == 1) // Success with special return
        {
            this.fontFamilyExpr.ref = appDef.valueHolder.ref;
        }
        else if (ret != 0) // Syntax error
        {
            String propName = StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"),
                    "FontFamily");
            UserAction.appendFormulaError(sb, newVersionSleIndicator, "", getItemType(), this.id, propName, ret,
                    this.fontFamilyFormula, errorStart.count, errorLen.count);
        }
        else // Formula syntax correct. Now let's check it's result type
        {
            // Type code 1 is the one reported as TypeString, so the font family formula must yield
            // a string.
            if (this.fontFamilyExpr.ref.getType() != 1) {
                String propName = StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"),
                        "FontFamily");
                String[] placeholders = { propName, LanguageManager.getMainString("TypeString") };
                String errorMsg = StringUtils.formatPlaceholders(
                        LanguageManager.getMainString("ValidErr_FormulaResWrongType"), placeholders);
                UserAction.appendValidationError(sb, newVersionSleIndicator, "", getItemType(), this.id,
                        errorMsg);
            }
        }
    
        ret = Formula.parseInternal(appDef, this.fontSizeFormula, null, this.fontSizeExpr, errorStart,
                errorLen);
        // Unlike the other blocks, a return of 1 here parses the literal -1 into fontSizeExpr
        // instead of taking appDef.valueHolder.ref.
        if (ret == 1) // Success with special return
        {
            ret = Formula.parseInternal(appDef, "-1", null, this.fontSizeExpr, errorStart, errorLen);
        }
        else if (ret != 0) // Syntax error
        {
            String propName = StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"),
                    "FontSize");
            UserAction.appendFormulaError(sb, newVersionSleIndicator, "", getItemType(), this.id, propName, ret,
                    this.fontSizeFormula, errorStart.count, errorLen.count);
        }
        else // Formula syntax correct. Now let's check it's result type
        {
            // Font size is the only formula checked against type code 2, which is reported as
            // TypeNumber.
            if (this.fontSizeExpr.ref.getType() != 2) {
                String propName = StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"),
                        "FontSize");
                String[] placeholders = { propName, LanguageManager.getMainString("TypeNumber") };
                String errorMsg = StringUtils.formatPlaceholders(
                        LanguageManager.getMainString("ValidErr_FormulaResWrongType"), placeholders);
                UserAction.appendValidationError(sb, newVersionSleIndicator, "", getItemType(), this.id,
                        errorMsg);
            }
        }
    
        // Foreground color follows the same pattern and must yield a string.
        ret = Formula.parseInternal(appDef, this.foregroundColorFormula, null, this.foregroundColorExpr,
                errorStart, errorLen);
        if (ret == 1) // Success with special return
        {
            this.foregroundColorExpr.ref = appDef.valueHolder.ref;
        }
        else if (ret != 0) // Syntax error
        {
            String propName = StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"),
                    "ForegroundColor");
            UserAction.appendFormulaError(sb, newVersionSleIndicator, "", getItemType(), this.id, propName,
                    ret, this.foregroundColorFormula, errorStart.count, errorLen.count);
        }
        else // Formula syntax correct. Now let's check it's result type
        {
            if (this.foregroundColorExpr.ref.getType() != 1) {
                String propName = StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"),
                        "ForegroundColor");
                String[] placeholders = { propName, LanguageManager.getMainString("TypeString") };
                String errorMsg = StringUtils.formatPlaceholders(
                        LanguageManager.getMainString("ValidErr_FormulaResWrongType"), placeholders);
                UserAction.appendValidationError(sb, newVersionSleIndicator, "", getItemType(), this.id,
                        errorMsg);
            }
        }
    
        // Background color follows the same pattern and must yield a string.
        ret = Formula.parseInternal(appDef, this.backgroundColorFormula, null, this.backgroundColorExpr,
                errorStart, errorLen);
        if (ret == 1) // Success with special return
        {
            this.backgroundColorExpr.ref = appDef.valueHolder.ref;
        }
        else if (ret != 0) // Syntax error
        {
            String propName = StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"),
                    "BackgroundColor");
            UserAction.appendFormulaError(sb, newVersionSleIndicator, "", getItemType(), this.id, propName,
                    ret, this.backgroundColorFormula, errorStart.count, errorLen.count);
        }
        else // Formula syntax correct. Now let's check it's result type
        {
            if (this.backgroundColorExpr.ref.getType() != 1) {
                String propName = StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"),
                        "BackgroundColor");
                String[] placeholders = { propName, LanguageManager.getMainString("TypeString") };
                String errorMsg = StringUtils.formatPlaceholders(
                        LanguageManager.getMainString("ValidErr_FormulaResWrongType"), placeholders);
                UserAction.appendValidationError(sb, newVersionSleIndicator, "", getItemType(), this.id,
                        errorMsg);
            }
        }
    
        // Uses the hintTextColor field itself as the formula text and fills hintTextColorExpr.
        ret = Formula.parseInternal(appDef, this.hintTextColor, null, this.hintTextColorExpr, errorStart,
                errorLen);
        if (ret == 1) // Success with special return
        {
            this.hintTextColorExpr.ref = appDef.valueHolder.ref;
        }
        else if (ret != 0) // Syntax error
        {
            String propName = StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"),
                    "HintTextColor");
            UserAction.appendFormulaError(sb, newVersionSleIndicator, "", getItemType(), this.id, propName,
                    ret, this.hintTextColor, errorStart.count, errorLen.count);
        }
        else // Formula syntax correct. Now let's check it's result type
        {
            if (this.hintTextColorExpr.ref.getType() != 1) {
                String propName = StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"),
                        "HintTextColor");
                String[] placeholders = { propName, LanguageManager.getMainString("TypeString") };
                String errorMsg = StringUtils.formatPlaceholders(
                        LanguageManager.getMainString("ValidErr_FormulaResWrongType"), placeholders);
                UserAction.appendValidationError(sb, newVersionSleIndicator, "", getItemType(), this.id,
                        errorMsg);
            }
        }
    
        // Uses the hintText field itself as the formula text, and it must also yield a string.
        ret = Formula.parseInternal(appDef, this.hintText, null, this.hintTextExpr, errorStart, errorLen);
        if (ret == 1) // Success with special return
        {
            this.hintTextExpr.ref = appDef.valueHolder.ref;
        }
        else if (ret != 0) // Syntax error
        {
            String propName = StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"),
                    "HintText");
            UserAction.appendFormulaError(sb, newVersionSleIndicator, "", getItemType(), this.id, propName,
                    ret, this.hintText, errorStart.count, errorLen.count);
        }
        else // Formula syntax correct. Now let's check it's result type
        {
            if (this.hintTextExpr.ref.getType() != 1) {
                String propName = StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"),
                        "HintText");
                String[] placeholders = { propName, LanguageManager.getMainString("TypeString") };
                String errorMsg = StringUtils.formatPlaceholders(
                        LanguageManager.getMainString("ValidErr_FormulaResWrongType"), placeholders);
                UserAction.appendValidationError(sb, newVersionSleIndicator, "", getItemType(), this.id,
                        errorMsg);
            }
        }
    
        // Tail information
        final String s2 = super.validate(appDef, newVersionSleIndicator);
        // The newline goes in only when both the formula messages and the base messages are
        // non-empty, so the result has no leading separator.
        if (!StringUtils.isEmpty(s2) && sb.length() > 0) {
            sb.append('\n');
        }
        sb.append(s2);
        return sb.toString();
    }

    public int getInputSources() {
        return inputSources;
    }

    public FormatTypeMapper getKeyboardTypes() {
        return keyboardTypes;
    }

    public boolean isMultiline() {
        return multiline;
    }

    public boolean isPassword() {
        return password;
    }

    public void parseProperties(final ArrayList<String> props) {
        for (int i = 0; i < props.size(); i++) {
            String name;
            String value;
            final String s = props.get(i);
            // Entries are split at the first colon. With no colon, the whole entry becomes a name
            // with an empty value, so a bare entry such as "ro" reaches parseYesNo with an empty
            // string.
            final int index = s.indexOf(':');
            if (index == -1) {
                name = s;
                value = "";
            }
            else {
                if (index == 0) {
                    continue; // wrong
                }
                name = s.substring(0, index);
                value = s.substring(index + 1);
            }
            if (name.equals("txt")) {
                // Formula and text entries are stored unparsed here; validate turns the formula
                // strings into expressions later.
                this.text = UserAction.unquote(value);
            }
            else if (name.equals("max")) {
                try {
                    // Any parse failure, including an empty value, sets 0 rather than keeping the
                    // earlier length.
                    maxLength = Integer.parseInt(value);
                }
                catch (Exception e) {
                    maxLength = 0;
                }
            }
            else if (name.equals("pwd")) {
                // Every yes/no entry passes false as its default.
                this.password = UserAction.parseYesNo(value, false);
            }
            else if (name.equals("ro")) {
                this.readOnly = UserAction.parseYesNo(value, false);
            }
            else if (name.equals("ml")) {
                this.multiline = UserAction.parseYesNo(value, false);
            }
            else if (name.equals("fsz")) {
                this.fontSizeFormula = UserAction.unquote(value);
            }
            else if (name.equals("ffm")) {
                this.fontFamilyFormula = UserAction.unquote(value);
            }
            else if (name.equals("fgc")) {
                this.foregroundColorFormula = UserAction.unquote(value);
            }
            else if (name.equals("bkc")) {
                this.backgroundColorFormula = UserAction.unquote(value);
            }
            else if (name.equals("itl")) {
                this.italic = UserAction.parseYesNo(value, false);
            }
            else if (name.equals("bld")) {
                this.bold = UserAction.parseYesNo(value, false);
            }
            else if (name.equals("und")) {
                this.underline = UserAction.parseYesNo(value, false);
            }
            else if (name.equals("jst")) {
                // Lower-casing with Locale.US means "L" and "l" both select 0.
                if (value.toLowerCase(Locale.US).equals("l")) {
                    this.alignment = 0;
                }
                else if (value.toLowerCase(Locale.US).equals("r")) {
                    this.alignment = 1;
                }
                else if (value.toLowerCase(Locale.US).equals("c")) {
                    this.alignment = 2;
                }
            }
            else if (name.equals("is")) {
                // A non-numeric or empty "is" value leaves inputSources as it was.
                try {
                    this.inputSources = Integer.parseInt(value);
                }
                catch (NumberFormatException e) {
                    // keep current value
                }
            }
            else if (name.equals("ht")) {
                this.hintText = UserAction.unquote(value);
            }
            else if (name.equals("htc")) {
                this.hintTextColor = UserAction.unquote(value);
            }
            else if (name.equals("kt")) {
                this.keyboardTypes.setType(value);
            }
            else if (name.equals("va")) {
                // Only "b" and "t", in either case, select bottom and top. Every other value,
                // including an empty one, selects middle, unlike jst, which leaves its field alone
                // on unknown input.
                if (value.toLowerCase().equals("b")) {
                    this.verticalAlign = VerticalAlignment.positions[VerticalAlignment.findIndex("bottom", true)];
                }
                else if (value.toLowerCase().equals("t")) {
                    this.verticalAlign = VerticalAlignment.positions[VerticalAlignment.findIndex("top", true)];
                }
                else {
                    this.verticalAlign = VerticalAlignment.positions[VerticalAlignment.findIndex("middle", true)];
                }
            }
            else {
                // Names not listed above are handled by the base control's setProperty.
                setProperty(name, value);
            }
        }
    }
}
