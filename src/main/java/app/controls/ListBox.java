/*
 * Configures a list box control that shows either rows bound to a data element or a fixed list of
 * text/value items, with style formulas for fonts and colors. loadProperties turns "name:value"
 * strings into fields and into the items and columns lists. validate then checks whichever mode is
 * active and parses every formula into a RefHolder, and evaluateFormulas later evaluates the eight
 * style holders for a session. The session holds the results under keys built from the control id.
 * Calls must follow that order, since evaluateFormulas reads holders that only validate fills.
 */
package app.controls;

import java.util.ArrayList;
import java.util.Locale;

import flow.UserAction;
import app.flow.AppElement;
import app.flow.BaseControl;
import app.flow.ConfigItem;
import app.flow.DownloadItem;
import app.flow.FieldLayout;
import app.flow.FormatTypeMapper;
import app.flow.FormulaField;
import app.flow.QuerySource;
import app.flow.TableAction;
import app.language.LanguageManager;
import formula.Formula;
import session.ClientSession;
import util.IntBox;
import util.ItemHolder;
import util.NumberUtils;
import util.RefHolder;
import util.SessionHolder;
import util.StringUtils;

public final class ListBox extends BaseControl {

    // Properties ----------------------------------------------
    public  boolean bold = false;
    public  boolean underline = false;
    public  boolean strikethrough = false;
    public  boolean italic = false;
    public  boolean hasFocus = false;
    public  int     justification = 0;
    /**
     * Style formula sources; validate parses each into its private result holder, and
     * evaluateFormulas evaluates that holder per session and publishes the result.
     */
    public  String  fontSizeFormula = "";
    public  String  fontFamilyFormula = "";
    public  String  foregroundColorFormula = "";
    public  String  backgroundColorFormula = "";
    /**
     * Holds an element id, optionally followed by '.' and a field name, e.g. "orders.lines". When
     * the value is empty or does not start with an identifier character, validate switches to
     * checking the static items list instead.
     */
    public  String  dataSource = "";
    /**
     * Unset until loadProperties reads "dv"; in data-bound mode validate requires it and parses it
     * into dataValueResult, which must yield a string.
     */
    public  String  dataValueFormula;
    /**
     * Set from "rf"; when empty, validate parses the constant "1" into recordFilterResult, so the
     * holder still receives a formula.
     */
    public  String  recordFilterFormula;
    public  String  statusFilterFormula;
    public  String  selectedValue;
    /**
     * Read from "rh" and "hh" in loadProperties; a value that cannot be parsed as an integer gives
     * the default 0.
     */
    public  int     rowHeight = 0;
    public  String  selectedRowForegroundColorFormula = "";
    public  String  selectedRowBackgroundColorFormula = "";
    public  String  headerForegroundColorFormula = "";
    public  String  headerBackgroundColorFormula = "";
    public  int     headerHeight = 0;
 
    // Fields ---------------------------------------------------
    public  ArrayList<ConfigItem> items;
    /**
     * Column definitions appended for each "col" segment; validate checks them only in data-bound
     * mode, parsing each header and value formula into the column's own holders.
     */
    public  ArrayList<FormulaField> columns;
    /**
     * Public holders that validate fills by parsing the data value, record filter and status
     * filter formulas.
     */
    public  RefHolder dataValueResult = new RefHolder();
    public  RefHolder recordFilterResult = new RefHolder();
    public  RefHolder statusFilterResult = new RefHolder(); 
    /**
     * Private holders for the style formulas; validate fills them and evaluateFormulas evaluates
     * them, so validate has to run first.
     */
    private RefHolder fontFamilyResult = new RefHolder(); 
    private RefHolder fontSizeResult = new RefHolder();
    private RefHolder foregroundColorResult = new RefHolder();
    private RefHolder backgroundColorResult = new RefHolder();
    private RefHolder headerBackgroundColorResult = new RefHolder();
    private RefHolder headerForegroundColorResult = new RefHolder();
    private RefHolder selectedRowForegroundColorResult = new RefHolder();
    private RefHolder selectedRowBackgroundColorResult = new RefHolder();

    // Constructor -------------------------------------------------
    public ListBox() {
        super();
        // Registers the property names the control exposes, in declaration order; the numeric
        // arguments go to PropertyDef unchanged.
        properties.add(new PropertyDef("TabIndex", 2, 0));
        properties.add(new PropertyDef("SelectedValue", 1, 0));
        
        properties.add(new PropertyDef("Items", 8, 2));
        properties.add(new PropertyDef("Columns", 8, 2));
        properties.add(new PropertyDef("DataSource", 1, 2));
        properties.add(new PropertyDef("DataValue", 6, 2));
        properties.add(new PropertyDef("RecordFilter", 6, 2));
        properties.add(new PropertyDef("StatusFilter", 6, 2));

        properties.add(new PropertyDef("HasFocus", 3, 0));
        properties.add(new PropertyDef("FontSize", 6, 0));
        properties.add(new PropertyDef("FontFamily", 6, 0));
        properties.add(new PropertyDef("ForegroundColor", 6, 0));
        properties.add(new PropertyDef("BackgroundColor", 6, 0, true));

        properties.add(new PropertyDef("Bold", 3, 0));
        properties.add(new PropertyDef("Italic", 3, 0));
        properties.add(new PropertyDef("Underline", 3, 0));
        properties.add(new PropertyDef("Justification", 7, 0));
        properties.add(new PropertyDef("Dialable", 3, 0));
        properties.add(new PropertyDef("Strikethrough", 3, 0));

        properties.add(new PropertyDef("HeaderForegroundColor", 6, 0));
        properties.add(new PropertyDef("HeaderBackgroundColor", 6, 0));
        properties.add(new PropertyDef("SelectedRowForegroundColor", 6, 0));
        properties.add(new PropertyDef("SelectedRowBackgroundColor", 6, 0));
        properties.add(new PropertyDef("HeaderHeight", 2, 0));
        properties.add(new PropertyDef("RowHeight", 2, 0));       

        // Events the control can raise; "Changed", set as the default below, is one of them.
        events.add(new EventDef("GotFocus"));
        events.add(new EventDef("LostFocus"));
        events.add(new EventDef("Changed"));
        events.add(new EventDef("KeyPress"));
        events.add(new EventDef("ActUpon"));
        events.add(new EventDef("Selected"));
        events.add(new EventDef("SelectionChanged"));
        events.add(new EventDef("CellEdited"));

        // Both lists start empty, and loadProperties only appends to them.
        items = new ArrayList<ConfigItem>();
        columns = new ArrayList<FormulaField>();
        defaultEvent = "Changed";
    }

    // Itemtype ---------------------------------------------------------------------
    @Override
    public String getItemType() {
        // This kind name is passed with the id in every validation message built in validate.
        return "FCListBox";
    }

	@Override
	public boolean evaluateFormulas(ClientSession s) {
		// One holder is reused for all eight evaluations, and each result is stored in
		// protocolMappings right after its evaluation and before the next one overwrites the
		// holder.
		SessionHolder val = new SessionHolder();
        int v;

        // A nonzero return marks a failed evaluation. The first failure shows a localized message
        // naming the property and returns false, which skips the remaining properties and the base
        // evaluation.
        v = fontFamilyResult.ref.evaluateWithResult(s, val);
        if (v != 0) {
            s.showMessage(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), "FontFamily")));
            return false;
        }
        // Keys are the control id plus a property suffix, e.g. id "lb1" gives "lb1.FontFamily", so
        // every list box writes its own entries.
        s.appState.protocolMappings.put(this.id + ".FontFamily", val.session);
		
        v = fontSizeResult.ref.evaluateWithResult(s, val);
        if (v != 0) {
			s.showMessage(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), "FontSize")));
            return false;
        }
        s.appState.protocolMappings.put(this.id + ".FontSize", val.session);

        v = foregroundColorResult.ref.evaluateWithResult(s, val);
        if (v != 0) {
			s.showMessage(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), "ForegroundColor")));
            return false;
        }
        s.appState.protocolMappings.put(this.id + ".ForegroundColor", val.session);

        v = backgroundColorResult.ref.evaluateWithResult(s, val);
        if (v != 0) {
            s.showMessage(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), "BackgroundColor")));
            return false;
        }
        s.appState.protocolMappings.put(this.id + ".BackgroundColor", val.session);

        v = headerForegroundColorResult.ref.evaluateWithResult(s, val);
        if (v != 0) {
            s.showMessage(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), "HeaderForegroundColor")));
            return false;
        }
        s.appState.protocolMappings.put(this.id + ".HeaderForegroundColor", val.session);

        v = headerBackgroundColorResult.ref.evaluateWithResult(s, val);
        if (v != 0) {
            s.showMessage(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), "HeaderBackgroundColor")));
            return false;
        }
        s.appState.protocolMappings.put(this.id + ".HeaderBackgroundColor", val.session);

        v = selectedRowForegroundColorResult.ref.evaluateWithResult(s, val);
        if (v != 0) {
            s.showMessage(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), "SelectedRowForegroundColor")));
            return false;
        }
        s.appState.protocolMappings.put(this.id + ".SelectedRowForegroundColor", val.session);

        v = selectedRowBackgroundColorResult.ref.evaluateWithResult(s, val);
        if (v != 0) {
            s.showMessage(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), "SelectedRowBackgroundColor")));
            return false;
        }
        s.appState.protocolMappings.put(this.id + ".SelectedRowBackgroundColor", val.session);

		// The base class evaluates its own formulas only after all eight style properties succeed.
		return super.evaluateFormulas(s);
	}
    
    // Validate --------------------------------------------------
    @Override
    public String validate(UserAction app, String prefix) {
        // Errors accumulate in msg rather than stopping the check, so one call reports every
        // problem; an empty string means no errors were found.
        StringBuilder msg = new StringBuilder();
        boolean v;
        int errch;
        // These two boxes are shared by every parse call, and their counts are passed along only
        // right after the call that failed.
        IntBox a = new IntBox(), b = new IntBox();
        AppElement el = null;

        FieldLayout dataset;
        String source;

        // data source  
        v = true;
        // Chooses the mode. With a nonempty source that starts with an identifier character, the
        // data-bound branch runs; otherwise the static items branch runs.
        if (StringUtils.isEmpty(dataSource) || !BaseControl.isIdentifierChar(dataSource.charAt(0))) { v = false; }
        if (v) {
            dataset = null;
            // Splits only at the first dot: "orders.lines" gives source "orders" and field
            // "lines", while "orders" alone gives pos -1 and no field check.
            int pos = dataSource.indexOf('.');
            source = (pos == -1 ? dataSource : dataSource.substring(0, pos));
            // Only download items, queries and table actions supply a data set; any other element
            // type is reported as not being a data source.
            el = app.items.findById(source);
            // An unknown id leaves dataset null, so the field check below is skipped and just one
            // error is reported.
            if (el == null) { UserAction.appendValidationError(msg, prefix, "", this.getItemType(), this.id, LanguageManager.getMainString("ValidErr_DataSourceUnrecognized")); }
            else if (el instanceof DownloadItem) { dataset = ((DownloadItem)el).dataSet; }
            else if (el instanceof QuerySource) { dataset = ((QuerySource)el).dataSet; }
            else if (el instanceof TableAction) { dataset = ((TableAction)el).dataSet; }
            else {
                UserAction.appendValidationError(msg, prefix, "", this.getItemType(), this.id, LanguageManager.getMainString("ValidErr_DataSourceNotDataSource"));
            }
            // A named field must resolve in the data set and have type 3, otherwise it is reported
            // as unrecognized or as not a data source.
            if (dataset != null && pos > -1) {
                ItemHolder item = new ItemHolder();
                if (!dataset.resolveField(dataSource.substring(pos + 1), item)) {
                    UserAction.appendValidationError(msg, prefix, "", this.getItemType(), this.id, LanguageManager.getMainString("ValidErr_DataSourceUnrecognized"));
                }
                else if (item.item.type != 3) { UserAction.appendValidationError(msg, prefix, "", this.getItemType(), this.id, LanguageManager.getMainString("ValidErr_DataSourceNotDataSource")); }
            }
            // data value
            if (StringUtils.isEmpty(dataValueFormula)) {
                // The data value formula is required in data-bound mode and must yield a string
                // (type 1, reported as TypeString).
                UserAction.appendValidationError(msg, prefix, "", this.getItemType(), this.id, LanguageManager.getMainString("ValidErr_ListValueNotDef"));
            }
            else {
                // A parse error is reported with the parser's error code and the two position
                // counts; the type check runs only when parsing succeeded.
                errch = Formula.parseInternal(app, dataValueFormula, null, dataValueResult, a, b);
                if (errch != 0) { UserAction.appendFormulaError(msg, prefix, "", this.getItemType(), this.id, LanguageManager.getMainString("FormulaValue"), errch, dataValueFormula, a.count, b.count); }
                else if (dataValueResult.ref.getType() != 1) {
                    // The two placeholders are the formula's description and the expected type
                    // name.
                    String[] args = { LanguageManager.getMainString("FormulaValue"),LanguageManager.getMainString("TypeString")};
                    UserAction.appendValidationError(msg, prefix, "", this.getItemType(), this.id, StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), args));
                }
            }                
            // record filter
            if (StringUtils.isEmpty(recordFilterFormula)) {
                // An empty filter becomes the constant "1", and its return code is not checked;
                // the constant is a number, so it would pass the type rule that user filters must
                // meet.
                Formula.parseInternal(app, "1", null, recordFilterResult, a, b);
            }
            else {
                // A user-supplied filter must parse and must yield a number (type 2, reported as
                // TypeNumber).
                errch = Formula.parseInternal(app, recordFilterFormula, null, recordFilterResult, a, b);
                if (errch != 0) {
                    UserAction.appendFormulaError(msg, prefix, "", this.getItemType(), this.id, LanguageManager.getMainString("FormulaFilter"), errch, recordFilterFormula, a.count, b.count);
                } else if (recordFilterResult.ref.getType() != 2) {
                    String[] args = { LanguageManager.getMainString("FormulaFilter"),LanguageManager.getMainString("TypeNumber")};
                    UserAction.appendValidationError(msg, prefix, "", this.getItemType(), this.id, StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), args));
                }
            } 

            // Status filter parsing and checking are delegated, with statusFilterResult as the
            // target holder; the final true is passed through unchanged.
            UserAction.validateStatusChar(app, msg, prefix, "", this.getItemType(), this.id, statusFilterFormula, LanguageManager.getMainString("FormulaStatusCharacter"), statusFilterResult, true);

            FormulaField f;
            // Columns are numbered from zero in messages because n is passed directly, so the
            // first column is reported as column 0.
            for (int n = 0; n < columns.size(); n++) {
                f = columns.get(n);
                // column header
                if (StringUtils.isEmpty(f.text)) {
                    UserAction.appendValidationError(msg, prefix, "", this.getItemType(), this.id, StringUtils.formatWithInt(LanguageManager.getMainString("ValidErr_ColumnHeaderNotDef"), n));
                }
                else {
                    // The header formula comes from f.text, is parsed into f.previousValue and
                    // must yield a string.
                    errch = Formula.parseInternal(app, f.text, null, f.previousValue, a, b);
                    if (errch != 0) {
                        UserAction.appendFormulaError(msg, prefix, "", this.getItemType(), this.id, StringUtils.formatWithInt(LanguageManager.getMainString("FormulaColumnHeaderSpec"), n), errch, f.text, a.count, b.count);
                    } else if (f.previousValue.ref.getType() != 1) {
                        String[] args = { StringUtils.formatWithInt(LanguageManager.getMainString("FormulaColumnHeaderSpec"), n),LanguageManager.getMainString("TypeString")};
                        UserAction.appendValidationError(msg, prefix, "", this.getItemType(), this.id, StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), args));
                    }
                }
                // column value
                if (StringUtils.isEmpty(f.label)) {
                    UserAction.appendValidationError(msg, prefix, "", this.getItemType(), this.id, StringUtils.formatWithInt(LanguageManager.getMainString("ValidErr_ColumnValueNotDef"), n));
                }
                else {
                    // The value formula comes from f.label, is parsed into f.currentValue and must
                    // yield a string.
                    errch = Formula.parseInternal(app, f.label, null, f.currentValue, a, b);
                    if (errch != 0) {
                        UserAction.appendFormulaError(msg, prefix, "", this.getItemType(), this.id, StringUtils.formatWithInt(LanguageManager.getMainString("FormulaColumnValueSpec"), n), errch, f.label, a.count, b.count);
                    } else if (f.currentValue.ref.getType() != 1) {
                        String[] args = { StringUtils.formatWithInt(LanguageManager.getMainString("FormulaColumnValueSpec"), n),LanguageManager.getMainString("TypeString")};
                        UserAction.appendValidationError(msg, prefix, "", this.getItemType(), this.id, StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), args));
                    }
                }
            }
        }
        else {
            // items
            ConfigItem comb;
            // Static items are numbered from one in messages (n + 1), unlike columns, so the first
            // item is reported as item 1.
            for (int n = 0; n < items.size(); n++) {
                // item name
                comb = items.get(n); 
                // An empty display text is reported without an item number; a nonempty one must
                // parse into nameFormula and yield a string.
                if (StringUtils.isEmpty(comb.name)) {
                    UserAction.appendValidationError(msg, prefix, "", this.getItemType(), this.id, LanguageManager.getMainString("ValidErr_ListTextNotDef"));
                }
                else {
                    // The item description is built by filling FormulaForNumberedItem with the
                    // line label and the one-based number, e.g. line label and "3" for the third
                    // item.
                    errch = Formula.parseInternal(app, comb.name, null, comb.nameFormula, a, b);
                    if (errch != 0) {
                        UserAction.appendFormulaError(msg, prefix, "", this.getItemType(), this.id, StringUtils.formatPlaceholders(LanguageManager.getMainString("FormulaForNumberedItem"), new String[] { LanguageManager.getMainString("FormulaLine"), String.valueOf(n + 1) }), errch, comb.name, a.count, b.count);
                    } else if (comb.nameFormula.ref.getType() != 1) {
                        // args is reused: slot 0 first holds the label used to build the item
                        // description, and is then replaced by that description while slot 1
                        // becomes the type name. Each step reads the array before the next one
                        // overwrites it.
                        String[] args = { LanguageManager.getMainString("FormulaLine"), String.valueOf(n + 1) };
                        args[0] = StringUtils.formatPlaceholders(LanguageManager.getMainString("FormulaForNumberedItem"), args);
                        args[1] = LanguageManager.getMainString("TypeString");
                        UserAction.appendValidationError(msg, prefix, "", this.getItemType(), this.id, StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), args));
                    }
                }
                // item value
                if (StringUtils.isEmpty(comb.value)) {
                    // The item value is required for each static entry and, like the text, must
                    // parse into a string formula.
                    UserAction.appendValidationError(msg, prefix, "", this.getItemType(), this.id, LanguageManager.getMainString("ValidErr_ListValueNotDef"));
                }
                else {
                    errch = Formula.parseInternal(app, comb.value, null, comb.valueFormula, a, b);
                    if (errch != 0) {
                        UserAction.appendFormulaError(msg, prefix, "", this.getItemType(), this.id, StringUtils.formatPlaceholders(LanguageManager.getMainString("FormulaForNumberedItem"), new String[] { LanguageManager.getMainString("FormulaValue"), String.valueOf(n + 1) }), errch, comb.value, a.count, b.count);
                    } else if (comb.valueFormula.ref.getType() != 1) {
                        // The same two-step reuse of args as for the item text, here with the
                        // value label.
                        String[] args = { LanguageManager.getMainString("FormulaValue"), String.valueOf(n + 1) };
                        args[0] = StringUtils.formatPlaceholders(LanguageManager.getMainString("FormulaForNumberedItem"), args);
                        args[1] = LanguageManager.getMainString("TypeString");
                        UserAction.appendValidationError(msg, prefix, "", this.getItemType(), this.id, StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), args));
                    }
                }
                
            }
        }

        // font family
        errch = Formula.parseInternal(app, fontFamilyFormula, null, fontFamilyResult, a, b);
        // Style formulas are checked in both modes. Parse code 1 is not reported; for the font
        // family the holder is given app.valueHolder.ref instead.
        if (errch == 1) {
            fontFamilyResult.ref = app.valueHolder.ref;
        }
        else if (errch != 0) { UserAction.appendFormulaError(msg, prefix, "", this.getItemType(), this.id, StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "FontFamily"), errch, fontFamilyFormula, a.count, b.count); }
        else if (fontFamilyResult.ref.getType() != 1) {
            String[] args = { StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "FontFamily"),LanguageManager.getMainString("TypeString")};
            UserAction.appendValidationError(msg, prefix, "", this.getItemType(), this.id, StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), args));
        }

        // font size
        errch = Formula.parseInternal(app, fontSizeFormula, null, fontSizeResult, a, b);
        if (errch == 1) {
            // For font size, parse code 1 is handled by parsing the constant "-1" into the holder,
            // so evaluateFormulas still gets a numeric formula.
            Formula.parseInternal(app, "-1", null, fontSizeResult, a, b);
        }
        else if (errch != 0) { UserAction.appendFormulaError(msg, prefix, "", this.getItemType(), this.id, StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "FontSize"), errch, fontSizeFormula, a.count, b.count); }
        else if (fontSizeResult.ref.getType() != 2) {
            // Font size is the only style formula that must yield a number; the family and the
            // colors must yield strings.
            String[] args = { StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "FontSize"),LanguageManager.getMainString("TypeNumber")};
            UserAction.appendValidationError(msg, prefix, "", this.getItemType(), this.id, StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), args));
        }

        // foreground color
        errch = Formula.parseInternal(app, this.foregroundColorFormula, null, this.foregroundColorResult, a, b);
        // The colors use the family's pattern: code 1 takes app.valueHolder.ref, other nonzero
        // codes are reported, and a successful parse must yield a string.
        if (errch == 1) { this.foregroundColorResult.ref = app.valueHolder.ref; }
        else if (errch != 0) { UserAction.appendFormulaError(msg, prefix, "", this.getItemType(), this.id, StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "ForegroundColor"), errch, this.foregroundColorFormula, a.count, b.count); }
        else if (foregroundColorResult.ref.getType() != 1) {
            String[] args = { StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "ForegroundColor"),LanguageManager.getMainString("TypeString")};
            UserAction.appendValidationError(msg, prefix, "", this.getItemType(), this.id, StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), args));
        }

        // background color
        errch = Formula.parseInternal(app, this.backgroundColorFormula, null, this.backgroundColorResult, a, b);
        // The background, selected-row and header colors below repeat this pattern, each with its
        // own holder and property name in the message.
        if (errch == 1) { this.backgroundColorResult.ref = app.valueHolder.ref; }
        else if (errch != 0) { UserAction.appendFormulaError(msg, prefix, "", this.getItemType(), this.id, StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "BackgroundColor"), errch, this.backgroundColorFormula, a.count, b.count); }
        else if (backgroundColorResult.ref.getType() != 1) {
            String[] args = { StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "BackgroundColor"),LanguageManager.getMainString("TypeString")};
            UserAction.appendValidationError(msg, prefix, "", this.getItemType(), this.id, StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), args));
        }

        // selected Row background color
        errch = Formula.parseInternal(app, this.selectedRowBackgroundColorFormula, null, this.selectedRowBackgroundColorResult, a, b);
        if (errch == 1) { this.selectedRowBackgroundColorResult.ref = app.valueHolder.ref; }
        else if (errch != 0) { UserAction.appendFormulaError(msg, prefix, "", this.getItemType(), this.id, StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "SelectedRowBackgroundColor"), errch, this.selectedRowBackgroundColorFormula, a.count, b.count); }
        else if (selectedRowBackgroundColorResult.ref.getType() != 1) {
            String[] args = { StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "SelectedRowBackgroundColor"),LanguageManager.getMainString("TypeString")};
            UserAction.appendValidationError(msg, prefix, "", this.getItemType(), this.id, StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), args));
        }

        // selected Row foreground color
        errch = Formula.parseInternal(app, this.selectedRowForegroundColorFormula, null, this.selectedRowForegroundColorResult, a, b);
        if (errch == 1) { this.selectedRowForegroundColorResult.ref = app.valueHolder.ref; }
        else if (errch != 0) { UserAction.appendFormulaError(msg, prefix, "", this.getItemType(), this.id, StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "SelectedRowForegroundColor"), errch, this.selectedRowForegroundColorFormula, a.count, b.count); }
        else if (selectedRowForegroundColorResult.ref.getType() != 1) {
            String[] args = { StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "SelectedRowForegroundColor"),LanguageManager.getMainString("TypeString")};
            UserAction.appendValidationError(msg, prefix, "", this.getItemType(), this.id, StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), args));
        }

        // header foreground color
        errch = Formula.parseInternal(app, this.headerForegroundColorFormula, null, this.headerForegroundColorResult, a, b);
        if (errch == 1) { this.headerForegroundColorResult.ref = app.valueHolder.ref; }
        else if (errch != 0) { UserAction.appendFormulaError(msg, prefix, "", this.getItemType(), this.id, StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "HeaderForegroundColor"), errch, this.headerForegroundColorFormula, a.count, b.count); }
        else if (headerForegroundColorResult.ref.getType() != 1) {
            String[] args = { StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "HeaderForegroundColor"),LanguageManager.getMainString("TypeString")};
            UserAction.appendValidationError(msg, prefix, "", this.getItemType(), this.id, StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), args));
        }

        // header background color
        errch = Formula.parseInternal(app, this.headerBackgroundColorFormula, null, this.headerBackgroundColorResult, a, b);
        if (errch == 1) { this.headerBackgroundColorResult.ref = app.valueHolder.ref; }
        else if (errch != 0) { UserAction.appendFormulaError(msg, prefix, "", this.getItemType(), this.id, StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "HeaderBackgroundColor"), errch, this.headerBackgroundColorFormula, a.count, b.count); }
        else if (headerBackgroundColorResult.ref.getType() != 1) {
            String[] args = { StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "HeaderBackgroundColor"),LanguageManager.getMainString("TypeString")};
            UserAction.appendValidationError(msg, prefix, "", this.getItemType(), this.id, StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), args));
        }
        // Base class validation runs last, so its messages follow this control's own messages.
        String baseval = super.validate(app, prefix);
        if (!StringUtils.isEmpty(baseval)) {
            // A newline is inserted only when both parts are nonempty, so the result never starts
            // with a blank line.
            if (msg.length() > 0) { msg.append('\n'); }
            msg.append(baseval);
        }
        return msg.toString();
    }

    // LoadProperties ---------------------------------------------------------------
    public void loadProperties(ArrayList<String> vals) {
        // Each entry has the form "name:value"; entries with unknown names are passed to
        // setProperty in the base class.
        for (int n = 0; n < vals.size(); n++) {
            String pname = vals.get(n);
            String pval;
            // Only the first colon splits, so "fgc:a:b" gives the name "fgc" and the value "a:b".
            // An entry with no colon is a name with an empty value, and one starting with ':' is
            // skipped.
            int pos = pname.indexOf(':');
            if (pos == -1) { pval = ""; }
            else if (pos == 0) { continue; }
            else {
                pval = pname.substring(pos + 1);
                pname = pname.substring(0, pos);
            }
            // Top-level names are compared case-sensitively, whereas the keys inside item and
            // column segments are lowercased before comparison.
            if (pname.equals("ds")) { dataSource = pval; }
            else if (pname.equals("dv")) { dataValueFormula = UserAction.unquote(pval); }
            else if (pname.equals("rf")) { recordFilterFormula = UserAction.unquote(pval); }
            else if (pname.equals("sf")) { statusFilterFormula = UserAction.unquote(pval); }
            else if (pname.equals("sv")) { selectedValue = UserAction.unquote(pval); }
            else if (pname.equals("it")) {
                // Items added before an exception stay in the list, and the catch then appends one
                // empty item after them.
                try {
                    ArrayList<String> infofields;
                    int p;
                    String ipart;
                    // Example: "t=Red~v=R;t=Blue~v=B" splits into two segments and then into
                    // key=value fields, giving items ("Red","R") and ("Blue","B").
                    ArrayList<String> parts = UserAction.splitQuoted(pval, ';');
                    for (int j = 0; j < parts.size(); j++) {
                        infofields = UserAction.splitQuoted(parts.get(j), '~');
                        String text = ""; 
                        String value = "";
                        for (int k = 0; k < infofields.size(); k++) {
                            ipart = infofields.get(k);
                            p = ipart.indexOf('=');
                            // A field is skipped when it has no '=', starts with '=' or ends with
                            // '=', so "v=" leaves value at its default "".
                            if (p < 1 || p == ipart.length() - 1) continue;
                            String iname = ipart.substring(0, p).toLowerCase(Locale.US);
                            if (iname.equals("t")) { text = UserAction.unquote(ipart.substring(p + 1)); }
                            else if (iname.equals("v")) { value = UserAction.unquote(ipart.substring(p + 1)); }
                        }
                        // An item is added even when neither key was found, giving ("",""), which
                        // validate then reports as having no text and no value.
                        this.items.add(new ConfigItem(text, value));
                    }
                } catch (Exception ex) {
                    // A malformed item list yields one empty item, which validate reports as not defined.
                    this.items.add(new ConfigItem("", ""));
                }
            }
            else if (pname.equals("col")) {
                // A non-numeric "dw" value makes Integer.parseInt throw; the catch ends processing
                // of the whole list, so columns added earlier stay and the rest are dropped.
                try {
                    ArrayList<String> infofields;
                    int p;
                    String ipart, iname, ival, previous, label;
                    ArrayList<String> parts = UserAction.splitQuoted(pval, ';');
                    for (int j = 0; j < parts.size(); j++) {
                        ipart = parts.get(j);
                        FormatTypeMapper mapper = new FormatTypeMapper();
                        // Defaults for each column segment: width 50, both justifications "c", and
                        // all flags false; the fields present override them.
                        int width = 50;
                        FormulaField f;
                        boolean dial = false, collapse = false;
                        boolean checkbox = false, editable = false;
                        String justifySpec = "c";
                        String labelJustifySpec = "c";
                        previous = "";
                        label = "";
                        infofields = UserAction.splitQuoted(ipart, '~');
                        for (int k = 0; k < infofields.size(); k++) {
                            ipart = infofields.get(k);
                            p = ipart.indexOf('=');
                            if (p < 1 || p == ipart.length() - 1) continue;
                            iname = ipart.substring(0, p).toLowerCase(Locale.US);
                            ival = UserAction.unquote(ipart.substring(p + 1));
                            // "h" supplies the header formula and "v" the value formula; both are
                            // passed to the FormulaField constructor below.
                            if (iname.equals("h")) { previous = ival; }
                            else if (iname.equals("v")) { label = ival; }
                            else if (iname.equals("dw")) { width = Integer.parseInt(ival); }
                            else if (iname.equals("cjs")) { justifySpec = ival; }
                            else if (iname.equals("dial")) { dial = UserAction.parseYesNo(ival, false); }
                            else if (iname.equals("ed")) { editable = UserAction.parseYesNo(ival, false); }
                            else if (iname.equals("cb")) { checkbox = UserAction.parseYesNo(ival, false); }
                            else if (iname.equals("kt")) { mapper.setType(ival); }
                            else if (iname.equals("scl")) { collapse = UserAction.parseYesNo(ival,false); }
                            else if (iname.equals("chtj")) { labelJustifySpec = ival; }
                        }
                        // Every parsed segment becomes a column, even one with no recognized keys,
                        // and validate then reports its empty header and value.
                        f = new FormulaField(label, previous, width, justifySpec, dial, editable, checkbox, collapse, labelJustifySpec);
                        // The type mapper, set from "kt", is attached only to columns that are
                        // editable and not checkboxes.
                        if (editable && !checkbox) {
                            f.setOwner(mapper);
                        }
                        columns.add(f);
                    }
                } catch (Exception ex) {
                    // malformed column lists are ignored
                }
            }
            else if (pname.equals("fsz")) { fontSizeFormula = UserAction.unquote(pval); }
            else if (pname.equals("ffm")) { fontFamilyFormula = UserAction.unquote(pval); }
            else if (pname.equals("fgc")) { foregroundColorFormula = UserAction.unquote(pval); }
            else if (pname.equals("bkc")) { backgroundColorFormula = UserAction.unquote(pval); }
            else if (pname.equals("itl")) { italic = UserAction.parseYesNo(pval, false); }
            else if (pname.equals("bld")) { bold = UserAction.parseYesNo(pval, false); }
            else if (pname.equals("und")) { underline = UserAction.parseYesNo(pval, false); }
            else if (pname.equals("stk")) { strikethrough = UserAction.parseYesNo(pval, false); }
            else if (pname.equals("jst")) {
                // Justification is case-insensitive: "l" gives 0, "r" gives 1 and "c" gives 2. Any
                // other value leaves the current setting, which starts at 0.
                if (pval.toLowerCase(Locale.US).equals("l")) { justification = 0; }
                else if (pval.toLowerCase(Locale.US).equals("r")) { justification = 1; }
                else if (pval.toLowerCase(Locale.US).equals("c")) { justification = 2; }
            }
            else if (pname.equals("rh")) {this.rowHeight = NumberUtils.parseIntOrDefault(pval, 0);
            }
            else if (pname.equals("hh")) {this.headerHeight = NumberUtils.parseIntOrDefault(pval, 0);
            }
            else if (pname.equals("hfc")) { this.headerForegroundColorFormula = UserAction.unquote(pval); }
            else if (pname.equals("hbc")) { this.headerBackgroundColorFormula = UserAction.unquote(pval); }
            else if (pname.equals("srbc")) { this.selectedRowBackgroundColorFormula = UserAction.unquote(pval); }
            else if (pname.equals("srfc")) { this.selectedRowForegroundColorFormula = UserAction.unquote(pval); }
            else { setProperty(pname,pval); }
        }
    }
}
