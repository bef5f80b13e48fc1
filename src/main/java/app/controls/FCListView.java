/*
 * Defines a list view control that reads its settings from compact definition strings, checks them
 * against a form, and at run time evaluates its styling formulas into the session. parseProperties
 * fills the public text fields and, through parseGutter and parseGutterEntries, the left and right
 * gutter condition lists. validate must run next: it resolves the data source against the form's
 * items, parses each formula text into its RefHolder, checks result types and checks how the line
 * labels are laid out. evaluateFormulas then reads those parsed holders in a fixed order,
 * publishes each result under the control id in session.appState.protocolMappings, and finally
 * evaluates the labels and the base control.
 */
package app.controls;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import flow.UserAction;
import app.flow.AppElement;
import app.flow.BaseControl;
import app.flow.DownloadItem;
import app.flow.FieldLayout;
import app.flow.FormulaEntry;
import app.flow.QuerySource;
import app.flow.TableAction;
import app.language.LanguageManager;
import formula.Formula;
import session.ClientSession;
import util.IntBox;
import util.ItemHolder;
import util.RefHolder;
import util.SessionHolder;
import util.StringUtils;

/**
 * Text properties such as actionText or rowColorPrimary hold formula source. The matching
 * RefHolder fields hold what validate parsed from that source, and evaluateFormulas reads only the
 * holders, never the text.
 */
public final class FCListView extends BaseControl
{
	/**
	 * A form item id, optionally followed by a dot and a field name, split at the first dot in
	 * validate. For example "Orders.Lines" names item Orders and field Lines. parseProperties
	 * stores it as given, without unquoting.
	 */
	public String dataSource = "";

	/**
	 * Set by parseGutter from the gw key: 0 when gw is absent, 50 when gw is present but not a
	 * number, otherwise the parsed number.
	 */
	public int leftGutterWidth;
	/**
	 * Set to true each time parseGutter runs for the left side; nothing in this class sets it back
	 * to false.
	 */
	public boolean leftGutterVisible;
	/**
	 * Formula text taken from gdi, or "" when gdi is absent. validate parses it into
	 * leftGutterDefaultImageFormula, which must yield a string.
	 */
	public String leftGutterDefaultImage;

	/**
	 * Filled the same way as the left gutter width, but by a parseGutter call for the right side.
	 */
	public int rightGutterWidth;
	public boolean rightGutterVisible;
	public String rightGutterDefaultImage;

	/**
	 * Formula texts from the pr and sr keys. Both default to "" and are parsed in validate even
	 * when empty, so both must yield strings.
	 */
	public String rowColorPrimary = "", rowColorSecondary = "";
	/**
	 * Corner radii from tl, tr, bl and br. Each one falls back to 0 when its value is not an
	 * integer.
	 */
	public int topLeftRadius, topRightRadius, bottomLeftRadius, bottomRightRadius;
	/**
	 * From bt, kept in the range 0..100 by clampTransparency, or 0 when the value is not an
	 * integer.
	 */
	public int transparency;
	/**
	 * Required: validate reports an error when this is empty, and its formula must yield a string.
	 */
	public String dataValue;
	public String groupingValue;
	/**
	 * An empty recordFilter is replaced by the constant formula "1" during validation.
	 * statusFilter is checked by UserAction.validateStatusChar.
	 */
	public String recordFilter, statusFilter;
	public String selectedValue;
	/**
	 * From ms, false when the value cannot be read as yes or no.
	 */
	public boolean multiSelect;
	public String pullDownText;
	public String releaseText;
	/**
	 * Defaults to "" and is still parsed by validate, so an empty action text must parse as well.
	 */
	public String actionText = "";
	public String actionForegroundColor = "";
	public String actionBackgroundColor = "";
	public String selectedRowBackgroundColor = "";
	public String selectedRowForegroundColor = "";
	/**
	 * From div, false unless the value parses as yes.
	 */
	public boolean rowDividers = false;

	/**
	 * Filled by validate from recordFilter, dataValue and statusFilter. These three are public and
	 * are not evaluated in evaluateFormulas.
	 */
	public RefHolder filterFormula = new RefHolder();
	public RefHolder valueFormula = new RefHolder();
	public RefHolder statusCharacterFormula = new RefHolder();
	
	/**
	 * Filled by validate from the matching text field and read by evaluateFormulas, for example
	 * rowColorPrimaryFormula from rowColorPrimary. Until validate has run, their refs hold only
	 * what a new RefHolder starts with.
	 */
	private RefHolder rowColorPrimaryFormula = new RefHolder();
	private RefHolder rowColorSecondaryFormula = new RefHolder();
	private RefHolder actionTextFormula = new RefHolder();
	private RefHolder actionForegroundFormula = new RefHolder();
	private RefHolder actionBackgroundFormula = new RefHolder();
	private RefHolder rightGutterDefaultImageFormula = new RefHolder();
	private RefHolder leftGutterDefaultImageFormula = new RefHolder();
	private RefHolder pullDownTextFormula = new RefHolder();
	private RefHolder releaseTextFormula = new RefHolder();
	/**
	 * Parsed by validate from groupingValue. It is public and is not evaluated in
	 * evaluateFormulas.
	 */
	public RefHolder groupingValueFormula = new RefHolder();
	private RefHolder groupHeaderFontSizeFormula = new RefHolder();
	private RefHolder groupHeaderFontFormula = new RefHolder();
	private RefHolder selectedRowBackgroundFormula = new RefHolder();
	private RefHolder selectedRowForegroundFormula = new RefHolder();
	private	RefHolder groupHeaderForegroundFormula = new RefHolder();
	private RefHolder groupHeaderBackgroundFormula = new RefHolder();

	/**
	 * Group header formula texts from gphff, gphfs, gphf and gphb. The font size formula must
	 * yield a number; the other three must yield strings.
	 */
	public String groupHeaderFontFamily = "";
	public String groupHeaderFontSize = "";
	public String groupHeaderForeground = "";
	public String groupHeaderBackground = "";

	/**
	 * Set from gphj, where l, r and c are matched case-insensitively. It stays at its current
	 * value, 0 by default, when gphj is absent or holds anything else.
	 */
	public int groupHeaderJustification = 0;
	/**
	 * Bold, underline and italic are set from gphfb, gphfl and gphfi through
	 * UserAction.parseYesNo, with false as the default.
	 */
	public boolean groupHeaderFontBold = false;
	public boolean groupHeaderFontUnderline = false;
	public boolean groupHeaderFontItalic = false;
	public boolean groupHeaderFontStrikethrough = false;
	
	/**
	 * Both validate and evaluateFormulas cast every element to FCLineLabel, so the list must hold
	 * only that type. getLabels returns this same list object.
	 */
	private List<BaseControl> labels = new ArrayList<BaseControl>();
	/**
	 * Filled in parse order by parseGutterEntries. validate then attaches each entry's parsed
	 * caption, which must yield a number, and its parsed title, which must yield a string.
	 */
	public ArrayList<FormulaEntry> leftGutterConditions = new ArrayList<FormulaEntry>();
	public ArrayList<FormulaEntry> rightGutterConditions = new ArrayList<FormulaEntry>();

	/**
	 * Registers the property descriptors and the three events this control exposes, and makes
	 * ActUpon the default event.
	 */
	public FCListView()
	{
		properties.add(new PropertyDef("TabIndex", 2, 0));
		properties.add(new PropertyDef("DataSource", 1, 2));
		properties.add(new PropertyDef("SelectedValue", 1, 0));
		properties.add(new PropertyDef("DataValue", 6, 2));
		properties.add(new PropertyDef("RecordFilter", 6, 2));
		properties.add(new PropertyDef("StatusFilter", 6, 2));
		properties.add(new PropertyDef("RowColorPrimary", 6, 0));
		properties.add(new PropertyDef("RowColorSecondary", 6, 0));
		properties.add(new PropertyDef("ActionText", 6, 0));
		properties.add(new PropertyDef("ActionForegroundColor", 6, 0));
		properties.add(new PropertyDef("ActionBackgroundColor", 6, 0));
		properties.add(new PropertyDef("LeftGutterWidth", 6, 2));
		properties.add(new PropertyDef("RightGutterWidth", 6, 2));
		properties.add(new PropertyDef("LeftGutterVisible", 6, 1));
		properties.add(new PropertyDef("RightGutterVisible", 6, 1));
		properties.add(new PropertyDef("LeftGutterDefaultImage", 6, 2));
		properties.add(new PropertyDef("RightGutterDefaultImage", 6, 2));
		properties.add(new PropertyDef("LeftGutterImages", 8, 2));
		properties.add(new PropertyDef("RightGutterImages", 8, 2));
		properties.add(new PropertyDef("LeftGutterConditions", 8, 2));
		properties.add(new PropertyDef("RightGutterConditions", 8, 2));
		properties.add(new PropertyDef("HasFocus", 3, 0));
		properties.add(new PropertyDef("MultiSelect", 3, 0));
		properties.add(new PropertyDef("PullDownText", 6, 0));
		properties.add(new PropertyDef("ReleaseText", 6, 0));
		properties.add(new PropertyDef("GroupingValue", 6, 0));
		properties.add(new PropertyDef("GroupHeaderFontSize", 6, 0));
		properties.add(new PropertyDef("GroupHeaderFontItalic", 3, 0));
		properties.add(new PropertyDef("GroupHeaderFontBold", 3, 0));
		properties.add(new PropertyDef("GroupHeaderFontUnderline", 3, 0));
		properties.add(new PropertyDef("GroupHeaderFont", 6, 0));
		properties.add(new PropertyDef("GroupHeaderForegroundColor", 6, 0));
		properties.add(new PropertyDef("GroupHeaderBackgroundColor", 6, 0));
		properties.add(new PropertyDef("GroupHeaderTextJustification", 6, 0));
		properties.add(new PropertyDef("BackgroundTransparency", 2, 0));
		properties.add(new PropertyDef("SelectedRowBackgroundColor", 6, 0));
		properties.add(new PropertyDef("SelectedRowForegroundColor", 6, 0));
		properties.add(new PropertyDef("RowDividers", 3, 0));
		events.add(new EventDef("ActUpon"));
		events.add(new EventDef("Selected"));
		events.add(new EventDef("PullDown"));

		// ActUpon is one of the three events registered just above.
		hasDefaultEvent = true;
		defaultEvent = "ActUpon";
	}

	/**
	 * Evaluates the formulas in a fixed order into one shared SessionHolder. After each success,
	 * holder.session is stored under the control id plus the property name; id "list1" gives the
	 * key "list1.ActionText". The first nonzero result reports a localized error naming that
	 * property and returns false at once, so later properties, the labels and the base evaluation
	 * are all skipped. The holders must already have been parsed by validate.
	 */
	@Override
	public boolean evaluateFormulas(ClientSession session)
	{
		// Reused for every evaluation. Each put reads holder.session straight after the evaluation
		// that filled it, before the next evaluation runs.
		SessionHolder holder = new SessionHolder();
		
		// Each block below follows the same pattern: evaluate; on a nonzero result, report and
		// stop; otherwise publish the result under its key.
		if(actionTextFormula.ref.evaluateWithResult(session, holder)!=0)
		{
			session.reportError(StringUtils.formatWithString(
				LanguageManager.getString(0, "EvalFormulaErr"),
				StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"),
				"ActionText")));
			return false;
		}
		
		// Later evaluations in this method can read the published value under this key.
		session.appState.protocolMappings.put(id + ".ActionText", holder.session);

		// Row colours are evaluated after the action text, so an action text failure leaves them
		// unpublished.
		if(rowColorPrimaryFormula.ref.evaluateWithResult(session, holder)!=0)
		{
			session.reportError(StringUtils.formatWithString(
				LanguageManager.getString(0, "EvalFormulaErr"),
				StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"),
				"RowColorPrimary")));
			
			return false;
		}
		
		session.appState.protocolMappings.put(id + ".RowColorPrimary", holder.session);

		if(rowColorSecondaryFormula.ref.evaluateWithResult(session, holder)!=0)
		{
			session.reportError(StringUtils.formatWithString(
				LanguageManager.getString(0, "EvalFormulaErr"),
				StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"),
				"RowColorSecondary")));
			return false;
		}
		
		session.appState.protocolMappings.put(id + ".RowColorSecondary", holder.session);

		// The selected row colours are published under keys that match their property names.
		if(selectedRowBackgroundFormula.ref.evaluateWithResult(session, holder)!=0)
		{
			session.reportError(StringUtils.formatWithString(
				LanguageManager.getString(0, "EvalFormulaErr"),
					StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"),
					"SelectedRowBackgroundColor")));
			return false;
		}
		
		session.appState.protocolMappings.put(id + ".SelectedRowBackgroundColor", holder.session);

		if(selectedRowForegroundFormula.ref.evaluateWithResult(session, holder)!=0)
		{
			session.reportError(StringUtils.formatWithString(
				LanguageManager.getString(0, "EvalFormulaErr"),
					StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"),
					"SelectedRowForegroundColor")));
			return false;
		}
		
		session.appState.protocolMappings.put(id + ".SelectedRowForegroundColor", holder.session);

		// The gutter default images are evaluated before the pull and release texts.
		if(leftGutterDefaultImageFormula.ref.evaluateWithResult(session, holder)!=0)
		{
			session.reportError(StringUtils.formatWithString(
				LanguageManager.getString(0, "EvalFormulaErr"),
					StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"),
					"LeftGutterDefaultImage")));
			return false;
		}
		
		session.appState.protocolMappings.put(id + ".LeftGutterDefaultImage", holder.session);

		if(rightGutterDefaultImageFormula.ref.evaluateWithResult(session, holder)!=0)
		{
			session.reportError(StringUtils.formatWithString(
				LanguageManager.getString(0, "EvalFormulaErr"),
					StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"),
					"RightGutterDefaultImage")));
			return false;
		}
		
		session.appState.protocolMappings.put(id + ".RightGutterDefaultImage", holder.session);

		if(pullDownTextFormula.ref.evaluateWithResult(session, holder)!=0)
		{
			session.reportError(StringUtils.formatWithString(
				LanguageManager.getString(0, "EvalFormulaErr"),
					StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"),
					"PullDownText")));
			return false;
		}
		
		session.appState.protocolMappings.put(id + ".PullDownText", holder.session);

		if(releaseTextFormula.ref.evaluateWithResult(session, holder)!=0)
		{
			session.reportError(StringUtils.formatWithString(
				LanguageManager.getString(0, "EvalFormulaErr"),
					StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"),
					"ReleaseText")));
			return false;
		}
		
		session.appState.protocolMappings.put(id + ".ReleaseText", holder.session);

		// The group header values are evaluated last, after all the row and gutter values.
		if(groupHeaderFontSizeFormula.ref.evaluateWithResult(session, holder)!=0)
		{
			session.reportError(StringUtils.formatWithString(
				LanguageManager.getString(0, "EvalFormulaErr"),
					StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"),
					"GroupHeaderFontSize")));
			return false;
		}
		
		session.appState.protocolMappings.put(id + ".GroupHeaderFontSize", holder.session);

		if(groupHeaderFontFormula.ref.evaluateWithResult(session, holder)!=0)
		{
			session.reportError(StringUtils.formatWithString(
				LanguageManager.getString(0, "EvalFormulaErr"),
					StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"),
					"GroupHeaderFont")));
			return false;
		}
		
		session.appState.protocolMappings.put(id + ".GroupHeaderFont", holder.session);

		if(groupHeaderForegroundFormula.ref.evaluateWithResult(session, holder)!=0)
		{
			session.reportError(StringUtils.formatWithString(
				LanguageManager.getString(0, "EvalFormulaErr"),
					StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"),
					"ForegroundColor")));
			return false;
		}
		
		session.appState.protocolMappings.put(id + ".GroupHeaderForegroundColor", holder.session);

		if(groupHeaderBackgroundFormula.ref.evaluateWithResult(session, holder)!=0)
		{
			session.reportError(StringUtils.formatWithString(
				LanguageManager.getString(0, "EvalFormulaErr"),
					StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"),
					"BackgroundColor")));
			return false;
		}
		
		session.appState.protocolMappings.put(id + ".GroupHeaderBackgroundColor", holder.session);

		// Labels are evaluated only once every list property has succeeded. Any result of
		// label.evaluateFormulas is not checked, so a label cannot make this method stop early.
		for(int i=0; i<labels.size(); i++)
		{
			// The cast fails at run time for any element that is not an FCLineLabel.
			FCLineLabel label = (FCLineLabel)labels.get(i);
			label.evaluateFormulas(session);
		}
		// After this point the overall result is whatever the base control's evaluation returns.
		return super.evaluateFormulas(session);
	}


	/**
	 * Collects every problem instead of stopping at the first one: each check appends a localized
	 * message to errors. As it goes, it stores each parsed formula into its holder, and the gutter
	 * and label objects get their refs too, so evaluateFormulas depends on this method having run
	 * first. It returns this control's errors followed by the base control's errors.
	 */
	@Override
	public String validate(UserAction form, String formId)
	{
		StringBuilder errors = new StringBuilder();

		// Shared by every parse below. parseInternal fills them with the position and length of a
		// formula error, and each appendFormulaError reports the values from the parse just before
		// it.
		IntBox index = new IntBox();
		IntBox length = new IntBox();

		//check the DataSource
		if(!StringUtils.isEmpty(dataSource))
		{
			if(!Character.isLetter(dataSource.charAt(0)))
			{
			}
		}
		
		// For "Orders.Lines", dotIndex is 6 and formItemName is "Orders". With no dot the whole
		// text is the item id.
		int dotIndex = dataSource.indexOf('.'), res;
		String formItemName = dotIndex == -1 ? dataSource : dataSource.substring(0, dotIndex);
		// The item must be one of the three kinds that carry a dataSet. Any other kind, or no
		// match, adds an error.
		AppElement item = form.items.findById(formItemName);
		FieldLayout layout;
		
		// An unknown item and a non-data item both leave layout null, and a null layout skips the
		// field check below.
		if(item==null)
		{
			UserAction.appendValidationError(errors, formId, "", getItemType(),
				id, LanguageManager.getMainString("ValidErr_DataSourceUnrecognized"));
			layout = null;
		}
		else if(item instanceof DownloadItem)
			layout = ((DownloadItem)item).dataSet;
		else if(item instanceof QuerySource)
			layout = ((QuerySource)item).dataSet;
		else if(item instanceof TableAction)
			layout = ((TableAction)item).dataSet;
		else
		{
			UserAction.appendValidationError(errors, formId, "", getItemType(),
				id, LanguageManager.getMainString("ValidErr_DataSourceNotDataSource"));
			layout = null;
		}
		
		// The field check runs only when a data item was found and a field name was given. In
		// "Orders.Lines", "Lines" must resolve in the Orders dataSet and must have item type 3;
		// otherwise an error is added.
		if(layout!=null && dotIndex>-1)
		{
			//check the element
			ItemHolder holder = new ItemHolder();
			
			// holder receives the resolved field, and its type is read only when resolution
			// succeeds.
			if(!layout.resolveField(dataSource.substring(dotIndex + 1), holder))
			{
				UserAction.appendValidationError(errors, formId, "", getItemType(), id,
					LanguageManager.getMainString("ValidErr_DataSourceUnrecognized"));
			}
			else if(holder.item.type != 3)
			{
				UserAction.appendValidationError(errors, formId, "", getItemType(), id,
					LanguageManager.getMainString("ValidErr_DataSourceNotDataSource"));
			}
		}
		
		//parse results: 0 is success, 1 takes the form's value holder; result types: 1 is string, 2 is number
		if(StringUtils.isEmpty(dataValue))
		{
			// An empty dataValue is not parsed at all, so valueFormula keeps whatever it held
			// before.
			UserAction.appendValidationError(errors, formId, "", getItemType(), id,
				LanguageManager.getMainString("ValidErr_ListValueNotDef"));
		}
		else
		{
			// A parse error is reported with its position; a formula that parses but does not
			// yield a string gets a wrong-type error instead.
			res = Formula.parseInternal(form, dataValue, null, valueFormula, index, length);
			
			if(res != 0)
			{
				UserAction.appendFormulaError(errors, formId, "", getItemType(), id,
					LanguageManager.getMainString("FormulaValue"), res, dataValue, index.count, length.count);
			}
			else if(valueFormula.ref.getType() != 1)
			{
				String[] vars = new String[2];
				vars[0] = LanguageManager.getMainString("FormulaValue");
				vars[1] = LanguageManager.getMainString("TypeString");
				UserAction.appendValidationError(errors, formId, "", getItemType(), id,
					StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), vars));
			}
		}
		
		// The constant "1" gives filterFormula a parsed formula even when no filter is set, and
		// its result here is not checked.
		if(StringUtils.isEmpty(recordFilter))
			Formula.parseInternal(form, "1", null, filterFormula, index, length);
		else
		{
			// A user-given filter must yield a number.
			res = Formula.parseInternal(form, recordFilter, null, filterFormula, index, length);
			
			if(res != 0)
			{
				UserAction.appendFormulaError(errors, formId, "", getItemType(), id,
					LanguageManager.getMainString("FormulaFilter"), res, recordFilter, index.count, length.count);
			}
			else if(filterFormula.ref.getType() != 2)
			{
				String[] vars = new String[2];
				vars[0] = LanguageManager.getMainString("FormulaFilter");
				vars[1] = LanguageManager.getMainString("TypeNumber");
				UserAction.appendValidationError(errors, formId, "", getItemType(), id,
					StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), vars));
			}
		}
		
		// The status character formula is parsed and checked by the shared helper, which reports
		// into the same errors buffer.
		UserAction.validateStatusChar(form, errors, formId, "", getItemType(), id, statusFilter,
			LanguageManager.getMainString("FormulaStatusCharacter"), statusCharacterFormula, true);

		// From here on, each optional text is parsed even when it is "", and any result other than
		// 0 or 1 is reported as a formula error.
		res = Formula.parseInternal(form, actionText, null, actionTextFormula, index, length);

		// On result 1 no type check runs for this property.
		if(res == 1)
			actionTextFormula.ref = form.valueHolder.ref;
		else if(res != 0)
		{
			UserAction.appendFormulaError(errors, formId, "", getItemType(), id,
				LanguageManager.getMainString("FormulaValue"), res, actionText, index.count, length.count);
		}
		else if(actionTextFormula.ref.getType() != 1)
		{
			String[] vars = new String[2];
			vars[0] = LanguageManager.getMainString("FormulaValue");
			vars[1] = LanguageManager.getMainString("TypeString");
			UserAction.appendValidationError(errors, formId, "", getItemType(), id,
				StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), vars));
		}
		
		// The messages for these properties name the property through the FormulaSpecProperty
		// template instead of the generic FormulaValue label.
		res = Formula.parseInternal(form, rowColorPrimary, null, rowColorPrimaryFormula, index, length);

		if(res == 1)
			rowColorPrimaryFormula.ref = form.valueHolder.ref;
		else if(res != 0)
		{
			UserAction.appendFormulaError(errors, formId, "", getItemType(), id,
				StringUtils.formatWithString(
					LanguageManager.getMainString("FormulaSpecProperty"), "RowColorPrimary"),
			res, rowColorPrimary, index.count, length.count);
		}
		else if(rowColorPrimaryFormula.ref.getType() != 1)
		{
			String[] vars = new String[2];
			vars[0] = StringUtils.formatWithString(
				LanguageManager.getMainString("FormulaSpecProperty"), "RowColorPrimary");
			vars[1] = LanguageManager.getMainString("TypeString");
			UserAction.appendValidationError(errors, formId, "", getItemType(), id,
				StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), vars));
		}
		
		res = Formula.parseInternal(form, rowColorSecondary, null, rowColorSecondaryFormula, index, length);
		
		if(res == 1)
			rowColorSecondaryFormula.ref = form.valueHolder.ref;
		else if(res != 0)
		{
			UserAction.appendFormulaError(errors, formId, "", getItemType(), id,
				StringUtils.formatWithString(
					LanguageManager.getMainString("FormulaSpecProperty"), "RowColorSecondary"),
			res, rowColorSecondary, index.count, length.count);
		}
		else if(rowColorSecondaryFormula.ref.getType() != 1)
		{
			String[] vars = new String[2];
			vars[0] = StringUtils.formatWithString(
				LanguageManager.getMainString("FormulaSpecProperty"), "RowColorSecondary");
			vars[1] = LanguageManager.getMainString("TypeString");
			UserAction.appendValidationError(errors, formId, "", getItemType(), id,
				StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), vars));
		}
		
		// The selected row colours follow the same rules as the row colours: each must yield a
		// string.
		res = Formula.parseInternal(form, selectedRowBackgroundColor, null,
			selectedRowBackgroundFormula, index, length);

		if(res == 1)
			selectedRowBackgroundFormula.ref = form.valueHolder.ref;
		else if(res != 0)
		{
			UserAction.appendFormulaError(errors, formId, "", getItemType(), id,
				StringUtils.formatWithString(
					LanguageManager.getMainString("FormulaSpecProperty"),
				"SelectedRowBackgroundColor"), res, selectedRowBackgroundColor, index.count, length.count);
		}
		else if(selectedRowBackgroundFormula.ref.getType() != 1)
		{
			String[] vars = new String[2];
			vars[0] = StringUtils.formatWithString(
				LanguageManager.getMainString("FormulaSpecProperty"), "SelectedRowBackgroundColor");
			vars[1] = LanguageManager.getMainString("TypeString");
			UserAction.appendValidationError(errors, formId, "", getItemType(), id,
				StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), vars));
		}
		
		res = Formula.parseInternal(form, selectedRowForegroundColor, null, selectedRowForegroundFormula, index, length);

		if(res == 1)
			selectedRowForegroundFormula.ref = form.valueHolder.ref;
		else if(res != 0)
		{
			UserAction.appendFormulaError(errors, formId, "", getItemType(), id,
				StringUtils.formatWithString(
				LanguageManager.getMainString("FormulaSpecProperty"),
				"SelectedRowForegroundColor"), res, selectedRowForegroundColor, index.count, length.count);
		}
		else if(selectedRowForegroundFormula.ref.getType() != 1)
		{
			String[] vars = new String[2];
			vars[0] = StringUtils.formatWithString(
				LanguageManager.getMainString("FormulaSpecProperty"), "SelectedRowForegroundColor");
			vars[1] = LanguageManager.getMainString("TypeString");
			UserAction.appendValidationError(errors, formId, "", getItemType(), id,
				StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), vars));
		}
		
		// The left default image is checked before the left gutter conditions, and the right one
		// after them, which sets the order of the messages.
		res = Formula.parseInternal(form, leftGutterDefaultImage, null, leftGutterDefaultImageFormula, index, length);
		
		if(res == 1)
			leftGutterDefaultImageFormula.ref = form.valueHolder.ref;
		else if(res != 0)
		{
			UserAction.appendFormulaError(errors, formId, "", getItemType(), id,
				LanguageManager.getMainString("FormulaValue"), res, leftGutterDefaultImage, index.count, length.count);
		}
		else if(leftGutterDefaultImageFormula.ref.getType() != 1)
		{
			String[] vars = new String[2];
			vars[0] = LanguageManager.getMainString("FormulaValue");
			vars[1] = LanguageManager.getMainString("TypeString");
			UserAction.appendValidationError(errors, formId, "", getItemType(), id,
				StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), vars));
		}
		
		int i;
		FormulaEntry entry;
		// One holder is reused for every caption and title parse of both gutter lists.
		RefHolder holder = new RefHolder();
		
		// With an empty list this loop is skipped and no condition errors can arise.
		for(i=0; i<leftGutterConditions.size(); i++)
		{
			entry = leftGutterConditions.get(i);
			// The caption is the entry's condition and must yield a number. The title is its image
			// value and must yield a string.
			res = Formula.parseInternal(form, entry.getCaption(), null, holder, index, length);
			
			if(res != 0)
			{
				UserAction.appendFormulaError(errors, formId, "", getItemType(), id,
					LanguageManager.getMainString("FormulaValue"), res, entry.getCaption(), index.count, length.count);
			}
			else if(holder.ref.getType() != 2)
			{
				String[] vars = new String[2];
				vars[0] = LanguageManager.getMainString("FormulaValue");
				vars[1] = LanguageManager.getMainString("TypeNumber");
				UserAction.appendValidationError(errors, formId, "", getItemType(), id,
					StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), vars));
			}
			
			// The caption's ref is stored on the entry before the title parse reuses holder. It is
			// stored even when the parse reported an error.
			entry.setFormulaRef(holder.ref);
			res = Formula.parseInternal(form, entry.getTitle(), null, holder, index, length);
			
			if(res != 0)
			{
				UserAction.appendFormulaError(errors, formId, "", getItemType(), id,
					LanguageManager.getMainString("FormulaValue"), res, entry.getTitle(), index.count, length.count);
			}
			else if(holder.ref.getType() != 1)
			{
				String[] vars = new String[2];
				vars[0] = LanguageManager.getMainString("FormulaValue");
				vars[1] = LanguageManager.getMainString("TypeString");
				UserAction.appendValidationError(errors, formId, "", getItemType(), id,
					StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), vars));
			}
			
			// Both setFormulaRef and setDefaultFormulaRef run whatever the parse results were, so
			// every entry receives two refs.
			entry.setDefaultFormulaRef(holder.ref);
		}
		
		res = Formula.parseInternal(form, rightGutterDefaultImage, null, rightGutterDefaultImageFormula, index, length);

		if(res == 1)
			rightGutterDefaultImageFormula.ref = form.valueHolder.ref;
		else if(res != 0)
		{
			UserAction.appendFormulaError(errors, formId, "", getItemType(), id,
				LanguageManager.getMainString("FormulaValue"), res, rightGutterDefaultImage, index.count, length.count);
		}
		else if(rightGutterDefaultImageFormula.ref.getType() != 1)
		{
			String[] vars = new String[2];
			vars[0] = LanguageManager.getMainString("FormulaValue");
			vars[1] = LanguageManager.getMainString("TypeString");
			UserAction.appendValidationError(errors, formId, "", getItemType(), id,
				StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), vars));
		}
		
		// The right gutter entries are checked with the same rules as the left ones.
		for(i=0; i<rightGutterConditions.size(); i++)
		{
			entry = rightGutterConditions.get(i);
			res = Formula.parseInternal(form, entry.getCaption(), null, holder, index, length);

			if(res != 0)
			{
				UserAction.appendFormulaError(errors, formId, "", getItemType(), id,
					LanguageManager.getMainString("FormulaValue"), res, entry.getCaption(), index.count, length.count);
			}
			else if(holder.ref.getType() != 2)
			{
				String[] vars = new String[2];
				vars[0] = LanguageManager.getMainString("FormulaValue");
				vars[1] = LanguageManager.getMainString("TypeNumber");
				UserAction.appendValidationError(errors, formId, "", getItemType(), id,
					StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), vars));
			}
			
			entry.setFormulaRef(holder.ref);
			res = Formula.parseInternal(form, entry.getTitle(), null, holder, index, length);
			
			if(res != 0)
			{
				UserAction.appendFormulaError(errors, formId, "", getItemType(), id,
					LanguageManager.getMainString("FormulaValue"), res, entry.getTitle(), index.count, length.count);
			}
			else if(holder.ref.getType() != 1)
			{
				String[] vars = new String[2];
				vars[0] = LanguageManager.getMainString("FormulaValue");
				vars[1] = LanguageManager.getMainString("TypeString");
				UserAction.appendValidationError(errors, formId, "", getItemType(), id,
					StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), vars));
			}
			
			entry.setDefaultFormulaRef(holder.ref);
		}
		
		// The pull and release texts must each yield a string.
		res = Formula.parseInternal(form, pullDownText, null, pullDownTextFormula, index, length);
		
		if(res == 1)
			pullDownTextFormula.ref = form.valueHolder.ref;
		else if(res != 0)
		{
			UserAction.appendFormulaError(errors, formId, "", getItemType(), id,
				LanguageManager.getMainString("FormulaValue"), res, pullDownText, index.count, length.count);
		}
		else if(pullDownTextFormula.ref.getType() != 1)
		{
			String[] vars = new String[2];
			vars[0] = LanguageManager.getMainString("FormulaValue");
			vars[1] = LanguageManager.getMainString("TypeString");
			UserAction.appendValidationError(errors, formId, "", getItemType(), id,
				StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), vars));
		}
		
		res = Formula.parseInternal(form, releaseText, null, releaseTextFormula, index, length);
		
		if(res == 1)
			releaseTextFormula.ref = form.valueHolder.ref;
		else if(res != 0)
		{
			UserAction.appendFormulaError(errors, formId, "", getItemType(), id,
				LanguageManager.getMainString("FormulaValue"), res, releaseText, index.count, length.count);
		}
		else if(releaseTextFormula.ref.getType() != 1)
		{
			String[] vars = new String[2];
			vars[0] = LanguageManager.getMainString("FormulaValue");
			vars[1] = LanguageManager.getMainString("TypeString");
			UserAction.appendValidationError(errors, formId, "", getItemType(), id,
				StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), vars));
		}
		
		// Result 1 skips both checks and makes no further assignment to groupingValueFormula.
		res = Formula.parseInternal(form, groupingValue, null, groupingValueFormula, index, length);
		
		if(res != 1)
		{
			if(res != 0)
			{
				UserAction.appendFormulaError(errors, formId, "", getItemType(), id,
					LanguageManager.getMainString("FormulaValue"), res, groupingValue, index.count, length.count);
			}
			else if(groupingValueFormula.ref.getType() != 1)
			{
				String[] vars = new String[2];
				vars[0] = LanguageManager.getMainString("FormulaValue");
				vars[1] = LanguageManager.getMainString("TypeString");
				UserAction.appendValidationError(errors, formId, "", getItemType(), id,
					StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), vars));
			}
		}
		
		res = Formula.parseInternal(form, groupHeaderFontFamily, null, groupHeaderFontFormula, index, length);

		if(res == 1)
			groupHeaderFontFormula.ref = form.valueHolder.ref;
		else if(res != 0)
		{
			UserAction.appendFormulaError(errors, formId, "", getItemType(), id,
				StringUtils.formatWithString(
					LanguageManager.getMainString("FormulaSpecProperty"), "GroupHeaderFont"), res,
						groupHeaderFontFamily, index.count, length.count);
		}
		else if(groupHeaderFontFormula.ref.getType() != 1)
		{
			String[] vars = new String[2];
			vars[0] = StringUtils.formatWithString(
				LanguageManager.getMainString("FormulaSpecProperty"), "GroupHeaderFont");
			vars[1] = LanguageManager.getMainString("TypeString");
			UserAction.appendValidationError(errors, formId, "", getItemType(), id,
				StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), vars));
		}
		
		// The only group header value here that must yield a number instead of a string.
		res = Formula.parseInternal(form, groupHeaderFontSize, null, groupHeaderFontSizeFormula, index, length);
		
		if(res == 1)
			groupHeaderFontSizeFormula.ref = form.valueHolder.ref;
		else if(res != 0)
		{
			UserAction.appendFormulaError(errors, formId, "", getItemType(), id,
				StringUtils.formatWithString(
					LanguageManager.getMainString("FormulaSpecProperty"), "GroupHeaderFontSize"), res,
						groupHeaderFontSize, index.count, length.count);
		}
		else if(groupHeaderFontSizeFormula.ref.getType() != 2)
		{
			String[] vars = new String[2];
			vars[0] = StringUtils.formatWithString(
				LanguageManager.getMainString("FormulaSpecProperty"), "GroupHeaderFontSize");
			vars[1] = LanguageManager.getMainString("TypeNumber");
			UserAction.appendValidationError(errors, formId, "", getItemType(), id,
				StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), vars));
		}
		
		res = Formula.parseInternal(form, groupHeaderForeground, null, groupHeaderForegroundFormula, index, length);
		
		if(res == 1)
			groupHeaderForegroundFormula.ref = form.valueHolder.ref;
		else if(res != 0)
		{
			UserAction.appendFormulaError(errors, formId, "", getItemType(), id,
				StringUtils.formatWithString(
					LanguageManager.getMainString("FormulaSpecProperty"), "ForegroundColor"), res,
						groupHeaderForeground, index.count, length.count);
		}
		else if(groupHeaderForegroundFormula.ref.getType() != 1)
		{
			String[] vars = new String[2];
			vars[0] = StringUtils.formatWithString(
				LanguageManager.getMainString("FormulaSpecProperty"), "ForegroundColor");
			vars[1] = LanguageManager.getMainString("TypeString");
			UserAction.appendValidationError(errors, formId, "", getItemType(), id,
				StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), vars));
		}

		res = Formula.parseInternal(form, groupHeaderBackground, null, groupHeaderBackgroundFormula, index, length);
		
		if(res == 1)
			groupHeaderBackgroundFormula.ref = form.valueHolder.ref;
		else if(res != 0)
		{
			UserAction.appendFormulaError(errors, formId, "", getItemType(), id,
				StringUtils.formatWithString(
					LanguageManager.getMainString("FormulaSpecProperty"), "BackgroundColor"), res,
						groupHeaderBackground, index.count, length.count);
		}
		else if(groupHeaderBackgroundFormula.ref.getType() != 1)
		{
			String[] vars = new String[2];
			vars[0] = StringUtils.formatWithString(
				LanguageManager.getMainString("FormulaSpecProperty"), "BackgroundColor");
			vars[1] = LanguageManager.getMainString("TypeString");
			UserAction.appendValidationError(errors, formId, "", getItemType(), id,
				StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), vars));
		}
		
		FCLineLabel label;
		RefHolder refHolder = new RefHolder();
		int[] lineLabels = new int[6], lineCounts = new int[6];
		
		// Every label is checked for its line, order index and percentage, and then has its five
		// formulas parsed.
		for(i=0; i<labels.size(); i++)
		{
			label = (FCLineLabel)labels.get(i);
			
			if(label.getLine() >= 1 && label.getLine() <= 6)
			{
				lineLabels[label.getLine() - 1] = lineLabels[label.getLine() - 1] + 1;
			}
			else
			{
				UserAction.appendValidationError(errors, formId, "", getItemType(), id,
					StringUtils.formatWithInt("One of the list view labels has invalid line index {0}.", label.getLine()));
			}
			
			// The order index must be 0 or 1, matching the limit of two labels per line checked
			// after the loop.
			if(label.getIndex() < 0 || label.getIndex() > 1)
			{
				String[] vars = new String[2];
				vars[0] = String.valueOf(label.getLine());
				vars[1] = String.valueOf(label.getIndex());
				UserAction.appendValidationError(errors, formId, "", getItemType(), id,
					StringUtils.formatPlaceholders("A list view label from line {0} has an invalid order index {1}.", vars));
			}
			
			// Only a percentage within 0..100 on a valid line is added to its line's total, so
			// out-of-range values never inflate a sum.
			if(label.getPercentage() < 0 || label.getPercentage() > 100)
			{
				String[] vars = new String[2];
				vars[0] = String.valueOf(label.getLine());
				vars[1] = String.valueOf(label.getPercentage());
				UserAction.appendValidationError(errors, formId, "", getItemType(), id,
					StringUtils.formatPlaceholders("A list view label from line {0} has an invalid percentage {1}.", vars));
			}
			else if(label.getLine() >= 1 && label.getLine() <= 6)
			{
				lineCounts[label.getLine() - 1] = lineCounts[label.getLine() - 1] + label.getPercentage();
			}
			
			// Each label property is parsed into refHolder, and its ref is then assigned to the
			// label's own RefHolder before refHolder is reused. A result of 1 shares
			// form.valueHolder's ref. Font size must yield a number; the other label properties
			// must yield strings.
			res = Formula.parseInternal(form, label.text, null, refHolder, index, length);
			
			if(res == 1)
				refHolder.ref = form.valueHolder.ref;
			else if(res != 0)
			{
				// Parse error messages for labels pass the line, the order index and the property
				// name into the template.
				String[] vars = new String[3];
				vars[0] = String.valueOf(label.getLine());
				vars[1] = String.valueOf(label.getIndex());
				vars[2] = "Text";
				UserAction.appendFormulaError(errors, formId, "", getItemType(), id,
					StringUtils.formatPlaceholders(LanguageManager.getMainString("FormulaLVLText"), vars), res, label.text, index.count, length.count);
			}
			else if(refHolder.ref.getType() != 1)
			{
				// Wrong-type messages pass five values: the label template, the line, the order
				// index, the property name and the expected type name.
				String[] vars = new String[5];
				vars[0] = LanguageManager.getMainString("FormulaLVLText");
				vars[1] = String.valueOf(label.getLine());
				vars[2] = String.valueOf(label.getIndex());
				vars[3] = "Text";
				vars[4] = LanguageManager.getMainString("TypeString");
				UserAction.appendValidationError(errors, formId, "", getItemType(), id,
					StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), vars));
			}
			
			label.textFormula.ref = refHolder.ref;
			res = Formula.parseInternal(form, label.fontFamily, null, refHolder, index, length);
			
			if(res == 1)
				refHolder.ref = form.valueHolder.ref;
			else if(res != 0)
			{
				String[] vars = new String[3];
				vars[0] = String.valueOf(label.getLine());
				vars[1] = String.valueOf(label.getIndex());
				vars[2] = "FontFamily";
				UserAction.appendFormulaError(errors, formId, "", getItemType(), id,
					StringUtils.formatPlaceholders(LanguageManager.getMainString("FormulaListViewLabelProp"), vars),
						res, label.fontFamily, index.count, length.count);
			}
			else if(refHolder.ref.getType() != 1)
			{
				String[] vars = new String[5];
				vars[0] = LanguageManager.getMainString("FormulaListViewLabelProp");
				vars[1] = String.valueOf(label.getLine());
				vars[2] = String.valueOf(label.getIndex());
				vars[3] = "FontFamily";
				vars[4] = LanguageManager.getMainString("TypeString");
				UserAction.appendValidationError(errors, formId, "", getItemType(), id,
					StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), vars));
			}
			
			label.fontFamilyFormula.ref = refHolder.ref;
			// Unlike the other label properties, the font size must yield a number.
			res = Formula.parseInternal(form, label.fontSize, null, refHolder, index, length);
			
			if(res == 1)
				refHolder.ref = form.valueHolder.ref;
			else if(res != 0)
			{
				String[] vars = new String[3];
				vars[0] = String.valueOf(label.getLine());
				vars[1] = String.valueOf(label.getIndex());
				vars[2] = "FontSize";
				UserAction.appendFormulaError(errors, formId, "", getItemType(), id,
					StringUtils.formatPlaceholders(LanguageManager.getMainString("FormulaListViewLabelProp"),
						vars), res, label.fontSize, index.count, length.count);
			}
			else if(refHolder.ref.getType() != 2)
			{
				String[] vars = new String[5];
				vars[0] = LanguageManager.getMainString("FormulaListViewLabelProp");
				vars[1] = String.valueOf(label.getLine());
				vars[2] = String.valueOf(label.getIndex());
				vars[3] = "FontSize";
				vars[4] = LanguageManager.getMainString("TypeNumber");
				UserAction.appendValidationError(errors, formId, "", getItemType(), id,
					StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), vars));
			}
			
			label.fontSizeFormula.ref = refHolder.ref;
			res = Formula.parseInternal(form, label.foregroundColor, null, refHolder, index, length);

			if(res == 1)
				refHolder.ref = form.valueHolder.ref;
			else if(res != 0)
			{
				String[] vars = new String[3];
				vars[0] = String.valueOf(label.getLine());
				vars[1] = String.valueOf(label.getIndex());
				vars[2] = "ForegroundColor";
				UserAction.appendFormulaError(errors, formId, "", getItemType(), id,
					StringUtils.formatPlaceholders(LanguageManager.getMainString("FormulaListViewLabelProp"),
					vars), res, label.foregroundColor, index.count, length.count);
			}
			else if(refHolder.ref.getType() != 1)
			{
				String[] vars = new String[5];
				vars[0] = LanguageManager.getMainString("FormulaListViewLabelProp");
				vars[1] = String.valueOf(label.getLine());
				vars[2] = String.valueOf(label.getIndex());
				vars[3] = "ForegroundColor";
				vars[4] = LanguageManager.getMainString("TypeString");
				UserAction.appendValidationError(errors, formId, "", getItemType(), id,
					StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), vars));
			}
			
			label.foregroundColorFormula.ref = refHolder.ref;
			res = Formula.parseInternal(form, label.backgroundColor, null, refHolder, index, length);

			if(res == 1)
				refHolder.ref = form.valueHolder.ref;
			else if(res != 0)
			{
				String[] vars = new String[3];
				vars[0] = String.valueOf(label.getLine());
				vars[1] = String.valueOf(label.getIndex());
				vars[2] = "BackgroundColor";
				UserAction.appendFormulaError(errors, formId, "", getItemType(), id,
					StringUtils.formatPlaceholders(LanguageManager.getMainString("FormulaListViewLabelProp"),
					vars), res, label.backgroundColor, index.count, length.count);
			}
			else if(refHolder.ref.getType() != 1)
			{
				String[] vars = new String[5];
				vars[0] = LanguageManager.getMainString("FormulaListViewLabelProp");
				vars[1] = String.valueOf(label.getLine());
				vars[2] = String.valueOf(label.getIndex());
				vars[3] = "BackgroundColor";
				vars[4] = LanguageManager.getMainString("TypeString");
				UserAction.appendValidationError(errors, formId, "", getItemType(), id,
					StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), vars));
			}
			
			label.backgroundColorFormula.ref = refHolder.ref;
		}
		
		for(i=0; i<6; i++)
		{
			if(lineCounts[i] > 100)
			{
				String[] vars = new String[2];
				vars[0] = String.valueOf(i + 1);
				vars[1] = String.valueOf(lineCounts[i]);
				UserAction.appendValidationError(errors, formId, "", getItemType(), id,
					StringUtils.formatPlaceholders("The label percentages for line {0} add up to {1}%.", vars));
			}
			
			if(lineLabels[i] > 2)
			{
				String[] vars = new String[2];
				vars[0] = String.valueOf(i + 1);
				vars[1] = String.valueOf(lineLabels[i]);
				UserAction.appendValidationError(errors, formId, "", getItemType(), id,
					StringUtils.formatPlaceholders("Line {0} has {1} labels on it.", vars));
			}
		}
		
		// The base control's errors follow this control's own errors, on a new line.
		String baseErrors = super.validate(form, formId);
		// The newline is added only when both parts have text, so neither a leading nor a trailing
		// separator appears.
		if(!StringUtils.isEmpty(baseErrors) && errors.length() > 0)
			errors.append('\n');
		errors.append(baseErrors);
		return errors.toString();
	}
	
	/**Gets the value of the {@link FCListView#labels} field*/
	public List<BaseControl> getLabels()
	{
		// Returns the field itself, not a copy, so a caller that adds labels changes what validate
		// and evaluateFormulas see.
		return labels;
	}
	
	/**
	 * Reads name=value pairs, splitting each at its first '='. gi starts a new entry and sets its
	 * title; gc sets the current entry's caption and appends that entry to the right or left list.
	 * For ["gi=A", "gc=B", "gi=C", "gc=D"], two entries are appended: (A, B) and then (C, D).
	 * Pairs with no '=' or an empty name are skipped, and any name other than gi or gc is ignored.
	 */
	private void parseGutterEntries(boolean right, ArrayList<String> entries)
	{
		// Gives a gc that comes before any gi an entry to attach to. That entry then has no title
		// set here.
		FormulaEntry entry = new FormulaEntry();
		String itemDef, value, propName;
		int i, equalsPos;
		
		for(i=0; i<entries.size(); i++)
		{
			itemDef = entries.get(i);
			
			equalsPos = itemDef.indexOf('=');
			
			// indexOf gives -1 when there is no '=' and 0 when the name is empty, and both cases
			// skip the pair.
			if(equalsPos==-1 || equalsPos==0)
				continue;
			
			propName = itemDef.substring(0, equalsPos);
			value = itemDef.substring(equalsPos + 1);
			
			if(propName.equals("gi"))
			{
				entry = new FormulaEntry();
				//set the value
				entry.setTitle(UserAction.unquote(value));
			}
			else if(propName.equals("gc"))
			{
				//data condition
				entry.setCaption(UserAction.unquote(value));
				
				// The entry is added to the list only when its gc pair is read, so a gi with no
				// following gc is never stored.
				if(right)
					rightGutterConditions.add(entry);
				else
					leftGutterConditions.add(entry);
			}
		}
	}
	
	/**
	 * Forces transparency into 0..100 in place: 150 becomes 100, -5 becomes 0 and 40 stays as it
	 * is.
	 */
	private void clampTransparency(int original)
	{
		if(transparency < 0)
			transparency = 0;
		else if(transparency > 100)
			transparency = 100;
	}
	
	/**
	 * This string is passed as the item type in every validation message this control reports.
	 */
	@Override
	public String getItemType()
	{
		return "FCListView";
	}

	/**
	 * Applies "name:value" definitions in list order, splitting each at its first ':'. "a:b:c"
	 * gives name a and value "b:c". A later definition of the same name overwrites an earlier one.
	 * A bare name gets the value "", a definition starting with ':' is skipped, and unknown names
	 * are passed to the base setProperty. Most text values are unquoted; ds is stored as given.
	 */
	public void parseProperties(ArrayList<String> itemDefs)
	{
		String itemDef, value, propName;
		int i, equalsPos;

		for(i=0; i<itemDefs.size(); i++)
		{
			itemDef = itemDefs.get(i);

			equalsPos = itemDef.indexOf(':');

			// A bare name such as "ms" still reaches the matching below, with "" as its value.
			if(equalsPos==-1)
			{
				propName = itemDef;
				value = "";
			}
			else if(equalsPos==0)
				continue;
			else
			{
				propName = itemDef.substring(0, equalsPos);
				value = itemDef.substring(equalsPos + 1);
			}

			// lvgl and lvgr do not use their own value: each one makes parseGutter rescan the
			// whole itemDefs list for one side.
			if(propName.equals("ds"))
				dataSource = value;
			else if(propName.equals("dv"))
				dataValue = UserAction.unquote(value);
			else if(propName.equals("rf"))
				recordFilter = UserAction.unquote(value);
			else if(propName.equals("sf"))
				statusFilter = UserAction.unquote(value);
			else if(propName.equals("sv"))
				selectedValue = UserAction.unquote(value);
			else if(propName.equals("pr"))
				rowColorPrimary = UserAction.unquote(value);
			else if(propName.equals("sr"))
				rowColorSecondary = UserAction.unquote(value);
			else if(propName.equals("at"))
				actionText = UserAction.unquote(value);
			else if(propName.equals("af"))
				actionForegroundColor = UserAction.unquote(value);
			else if(propName.equals("ab"))
				actionBackgroundColor = UserAction.unquote(value);
			else if(propName.equals("lvgl"))
				parseGutter(false, itemDefs);
			else if(propName.equals("lvgr"))
				parseGutter(true, itemDefs);
			else if(propName.equals("tl"))
			{
				try
				{
					// A value that is not an integer sets the radius to 0 and prints the stack
					// trace, and parsing then goes on with the next definition. The same applies
					// to the other three corners.
					topLeftRadius = Integer.parseInt(UserAction.unquote(value));
				}
				catch(NumberFormatException e)
				{
					topLeftRadius = 0;
					e.printStackTrace();
				}
			}
			else if(propName.equals("tr"))
			{
				try
				{
					topRightRadius = Integer.parseInt(UserAction.unquote(value));
				}
				catch(NumberFormatException e)
				{
					topRightRadius = 0;
					e.printStackTrace();
				}
			}
			else if(propName.equals("bl"))
			{
				try
				{
					bottomLeftRadius = Integer.parseInt(UserAction.unquote(value));
				}
				catch(NumberFormatException e)
				{
					bottomLeftRadius = 0;
					e.printStackTrace();
				}
			}
			else if(propName.equals("br"))
			{
				try
				{
					bottomRightRadius = Integer.parseInt(UserAction.unquote(value));
				}
				catch(NumberFormatException e)
				{
					bottomRightRadius = 0;
					e.printStackTrace();
				}
			}
			else if(propName.equals("bt"))
			{
				try
				{
					transparency = Integer.parseInt(UserAction.unquote(value));
					// Clamping happens only after a successful parse: "bt:250" stores 100.
					clampTransparency(transparency);
				}
				catch(NumberFormatException e)
				{
					// The catch sets transparency straight to 0, so the clamp is not needed on
					// this path.
					transparency = 0;
					e.printStackTrace();
				}
			}
			else if(propName.equals("ms"))
				multiSelect = UserAction.parseYesNo(value, false);
			else if(propName.equals("pd"))
				pullDownText = UserAction.unquote(value);
			else if(propName.equals("rt"))
				releaseText = UserAction.unquote(value);
			else if(propName.equals("gpv"))
				groupingValue = UserAction.unquote(value);
			else if(propName.equals("gphfs"))
				groupHeaderFontSize = UserAction.unquote(value);
			else if(propName.equals("gphff"))
				groupHeaderFontFamily = UserAction.unquote(value);
			else if(propName.equals("gphf"))
				groupHeaderForeground = UserAction.unquote(value);
			else if(propName.equals("gphb"))
				groupHeaderBackground = UserAction.unquote(value);
			else if(propName.equals("gphfi"))
				groupHeaderFontItalic = UserAction.parseYesNo(value, false);
			else if(propName.equals("gphfb"))
				groupHeaderFontBold = UserAction.parseYesNo(value, false);
			else if(propName.equals("gphfl"))
				groupHeaderFontUnderline = UserAction.parseYesNo(value, false);
			else if(propName.equals("gphj"))
			{
				//0 left, 1 right, 2 center
				if(value.toLowerCase(Locale.US).equals("l"))
					groupHeaderJustification = 0;
				else if(value.toLowerCase(Locale.US).equals("r"))
					groupHeaderJustification = 1;
				else if(value.toLowerCase(Locale.US).equals("c"))
					groupHeaderJustification = 2;
			}
			else if(propName.equals("srbc"))
				selectedRowBackgroundColor = UserAction.unquote(value);
			else if(propName.equals("srfc"))
				selectedRowForegroundColor = UserAction.unquote(value);
			else if(propName.equals("div"))
				rowDividers = UserAction.parseYesNo(value, false);
			else
				setProperty(propName, value);
		}
	}
	
	/**
	 * Scans the entire definition list for gw, gdi and gci, then sets the width, the default image
	 * and the visibility for one side. Both sides read the same keys, so when lvgl and lvgr are
	 * both present the two gutters get the same width, image and conditions. Each call appends
	 * conditions to the side's list instead of replacing them.
	 */
	public void parseGutter(boolean right, ArrayList<String> itemDefs)
	{
		String itemDef, value, propName, tmpString;
		int i, equalsPos, semicolonPos;
		// These defaults apply when the list has no gw or gdi: width 0 and an empty image.
		int width = 0;
		String defaultImage = "";
		
		for(i=0; i<itemDefs.size(); i++)
		{
			itemDef = itemDefs.get(i);
			
			// Names and values are split at the first ':', as in parseProperties, so the gutter
			// values themselves may contain '='.
			equalsPos = itemDef.indexOf(':');

			if(equalsPos==-1)
			{
				propName = itemDef;
				value = "";
			}
			else if(equalsPos==0)
				continue;
			else
			{
				propName = itemDef.substring(0, equalsPos);
				value = itemDef.substring(equalsPos + 1);
			}
			
			if(propName.equals("gw"))
			{
				// The fallback is set before the parse, so "gw:30" gives 30 while "gw:abc" or a
				// bare "gw" gives 50.
				width = 50;
				
				try
				{
					width = Integer.parseInt(value);
				}
				catch(Exception e)
				{
					
				}
			}
			else if(propName.equals("gdi"))
				defaultImage = UserAction.unquote(value);
			else if(propName.equals("gci"))
			{
				//process the value
				semicolonPos = value.indexOf(';');
				
				// Each ';' ends one group of '~'-separated pairs. "gi=A~gc=B;gi=C~gc=D" gives the
				// groups "gi=A~gc=B" and "gi=C~gc=D", and each group is handed to
				// parseGutterEntries.
				while(semicolonPos != -1)
				{
					tmpString = value.substring(0, semicolonPos);
					value = value.substring(semicolonPos + 1);
					ArrayList<String> tmpList = new ArrayList<String>();
					StringUtils.splitToList(tmpString, '~', tmpList);
					parseGutterEntries(right, tmpList);
					semicolonPos = value.indexOf(';');
				}
				
				// Handles the text after the last ';', or the whole value when there is no ';' at
				// all.
				ArrayList<String> tmpList = new ArrayList<String>();
				StringUtils.splitToList(value, '~', tmpList);
				parseGutterEntries(right, tmpList);
			}
		}
		
		// Visibility is set to true and the width and image are overwritten on every call, even
		// when the list held no gutter keys.
		if(right)
		{
			rightGutterDefaultImage = defaultImage;
			rightGutterWidth = width;
			rightGutterVisible = true;
		}
		else
		{
			leftGutterDefaultImage = defaultImage;
			leftGutterWidth = width;
			leftGutterVisible = true;
		}
	}
}
