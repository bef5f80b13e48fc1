/*
 * Describes a chart control: it reads its settings from key/value strings, checks and parses their
 * formulas against the application, and later evaluates the style formulas for a client session.
 * `parseSettings` fills the raw formula strings, flags and names. `validate` turns those strings
 * into parsed formula references held in `RefHolder` fields, falling back to the shared
 * `app.valueHolder.ref` or to constant formulas where a setting is empty. `evaluateFormulas` then
 * runs the style and color references and publishes each result in the session's
 * `protocolMappings` under the control id. `validate` must run before `evaluateFormulas`, because
 * `validate` is what creates the ten color holders.
 */
package app.controls;

import java.util.ArrayList;

import flow.UserAction;
import app.flow.AppElement;
import app.flow.BaseControl;
import app.flow.DownloadItem;
import app.flow.FieldLayout;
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
 * Chart control whose settings are formula text plus plain flags. Each formula string has a
 * matching `RefHolder` that `validate` fills with the parsed formula.
 */
public class ChartSpec extends BaseControl
{
	/**
	 * Raw formula text as read by `parseSettings`. `validate` parses it into `valuesValue` and
	 * reports an error when it is empty.
	 */
	private String valuesFormula;
	public String valuesTitleFormula,
		valuesTitleOrientation, legendLocation;
	private String categorySequenceFormula, categoryLabelsFormula;
	public String categoryTitleFormula;
	private String backgroundColorFormula;
	private String titleFontSizeFormula, titleFontFamilyFormula, titleForegroundColorFormula;
	public boolean titleBold, titleItalic, titleUnderline;
	private String axisFontSizeFormula, axisFontFamilyFormula, axisForegroundColorFormula;
	public boolean axisBold, axisItalic, axisUnderline;
	private String labelFontSizeFormula, labelFontFamilyFormula, labelForegroundColorFormula;
	public boolean labelBold, labelItalic, labelUnderline;
	public boolean horizontalGridVisible, verticalGridVisible;
	public int backgroundTransparency;
	
	private String titleFormula;
	public String dataSource;
	private String recordFilter, statusFilter;
	public String chartType;
	private String seriesFormula;
	/**
	 * Ten color formulas, filled by settings keys `clr1` to `clr10` at index key number minus one;
	 * entries never set stay null and count as empty.
	 */
	private String[] colorFormulas = new String[10];

	/**
	 * Parsed formula holders. Each is filled by `validate` from its matching formula string, or
	 * pointed at `app.valueHolder.ref` when that string is empty.
	 */
	public RefHolder titleValue = new RefHolder();
	public RefHolder recordFilterValue = new RefHolder();
	public RefHolder statusFilterValue = new RefHolder();
	public RefHolder seriesValue = new RefHolder();
	public RefHolder valuesValue = new RefHolder();
	public RefHolder valuesTitleValue = new RefHolder();
	public RefHolder categorySequenceValue = new RefHolder();
	public RefHolder categoryLabelsValue = new RefHolder();
	public RefHolder categoryTitleValue = new RefHolder();
	private RefHolder backgroundColorValue = new RefHolder();
	/**
	 * Starts as ten null slots; `validate` creates a fresh holder in every slot, so
	 * `evaluateFormulas` relies on `validate` having run first.
	 */
	private RefHolder[] colorValues = new RefHolder[10];
	private RefHolder titleFontSizeValue = new RefHolder();
	private RefHolder titleFontFamilyValue = new RefHolder();
	private RefHolder titleForegroundColorValue = new RefHolder();
	private RefHolder axisFontSizeValue = new RefHolder();
	private RefHolder axisFontFamilyValue = new RefHolder();
	private RefHolder axisForegroundColorValue = new RefHolder();
	private RefHolder labelFontSizeValue = new RefHolder();
	private RefHolder labelFontFamilyValue = new RefHolder();
	private RefHolder labelForegroundColorValue = new RefHolder();

	/**
	 * Registers one property definition per configurable setting with the base class list,
	 * covering titles, data source, filters, fonts, the ten colors, grids and transparency.
	 */
	public ChartSpec ()
	{
		super();
		this.properties.add(new PropertyDef("ChartTitle", 6, 2));
		this.properties.add(new PropertyDef("ChartType", 1, 2));
		this.properties.add(new PropertyDef("DataSource", 1, 2));
		this.properties.add(new PropertyDef("RecordFilter", 6, 2));
		this.properties.add(new PropertyDef("StatusFilter", 6, 2));
		this.properties.add(new PropertyDef("Series", 6, 2));
		this.properties.add(new PropertyDef("Values", 6, 2));
		this.properties.add(new PropertyDef("ValuesTitle", 6, 2));
		this.properties.add(new PropertyDef("ValuesTitleOrientation", 1, 2));
		this.properties.add(new PropertyDef("LegendLocation", 1, 2));
		this.properties.add(new PropertyDef("CategoryLabels", 6, 2));
		this.properties.add(new PropertyDef("CategorySequence", 6, 2));
		this.properties.add(new PropertyDef("CategoryTitle", 6, 2));
		this.properties.add(new PropertyDef("BackgroundColor", 6, 0, true));
		this.properties.add(new PropertyDef("TitleFontSize", 6, 0));
		this.properties.add(new PropertyDef("TitleFontFamily", 6, 0));
		this.properties.add(new PropertyDef("TitleForegroundColor", 6, 0));
		this.properties.add(new PropertyDef("TitleBold", 3, 0));
		this.properties.add(new PropertyDef("TitleItalic", 3, 0));
		this.properties.add(new PropertyDef("TitleUnderline", 3, 0));
		this.properties.add(new PropertyDef("AxisFontSize", 6, 0));
		this.properties.add(new PropertyDef("AxisFontFamily", 6, 0));
		this.properties.add(new PropertyDef("AxisForegroundColor", 6, 0));
		this.properties.add(new PropertyDef("AxisBold", 3, 0));
		this.properties.add(new PropertyDef("AxisItalic", 3, 0));
		this.properties.add(new PropertyDef("AxisUnderline", 3, 0));
		this.properties.add(new PropertyDef("LabelFontSize", 6, 0));
		this.properties.add(new PropertyDef("LabelFontFamily", 6, 0));
		this.properties.add(new PropertyDef("LabelForegroundColor", 6, 0));
		this.properties.add(new PropertyDef("LabelBold", 3, 0));
		this.properties.add(new PropertyDef("LabelItalic", 3, 0));
		this.properties.add(new PropertyDef("LabelUnderline", 3, 0));
		this.properties.add(new PropertyDef("Color1", 6, 0));
		this.properties.add(new PropertyDef("Color2", 6, 0));
		this.properties.add(new PropertyDef("Color3", 6, 0));
		this.properties.add(new PropertyDef("Color4", 6, 0));
		this.properties.add(new PropertyDef("Color5", 6, 0));
		this.properties.add(new PropertyDef("Color6", 6, 0));
		this.properties.add(new PropertyDef("Color7", 6, 0));
		this.properties.add(new PropertyDef("Color8", 6, 0));
		this.properties.add(new PropertyDef("Color9", 6, 0));
		this.properties.add(new PropertyDef("Color10", 6, 0));
		this.properties.add(new PropertyDef("VerticalGridVisible", 3, 0));
		this.properties.add(new PropertyDef("HorizontalGridVisible", 3, 0));
		this.properties.add(new PropertyDef("BackgroundTransparency", 2, 0));
	}

	/**
	 * Type tag this control uses when it reports its validation and formula errors.
	 */
	@Override
	public String getItemType ()
	{
		return "FCChart";
	}


	/**
	 * Evaluates the background, title, axis and label style formulas, then the ten colors, in that
	 * fixed order. Each result is stored in `js.appState.protocolMappings` under the control id, a
	 * dot and the property name; for id `chart1` that gives `chart1.TitleFontSize`. Evaluation
	 * stops at the first nonzero result code, shows a localized error and returns false. Keys
	 * stored before the failure stay in the map, and the base class is then not called. The
	 * series, values, category and title formulas are not evaluated here.
	 */
	@Override
	public boolean evaluateFormulas (ClientSession js)
	{
		int rc;
		// One holder is reused for every evaluation, so each result is copied into the map right
		// after its own evaluation and before the next one runs.
		SessionHolder sessionHolder = new SessionHolder();

		rc = this.backgroundColorValue.ref.evaluateWithResult(js, sessionHolder);
		if (rc != 0)
		{
			String msg;

			msg = StringUtils.formatWithString(LanguageManager.getString(0,
					"EvalFormulaErr"), StringUtils.formatWithString(
					LanguageManager.getString(0,
							"FormulaSpecProperty"), "BackgroundColor"));
			js.showError(msg);
			return false;
		}

		// The key is the control id joined to the property name, which lets later lookups find
		// this control's background color by name.
		js.appState.protocolMappings.put(this.id + ".BackgroundColor", sessionHolder.session);

		rc = this.titleFontSizeValue.ref.evaluateWithResult(js, sessionHolder);
		if (rc != 0)
		{
			String msg;

			msg = StringUtils.formatWithString(LanguageManager.getString(0,
					"EvalFormulaErr"), StringUtils.formatWithString(
					LanguageManager.getString(0,
							"FormulaSpecProperty"), "TitleFontSize"));
			js.showError(msg);
			return false;
		}

		js.appState.protocolMappings.put(this.id + ".TitleFontSize", sessionHolder.session);

		rc = this.titleFontFamilyValue.ref.evaluateWithResult(js, sessionHolder);
		if (rc != 0)
		{
			String msg;

			msg = StringUtils.formatWithString(LanguageManager.getString(0,
					"EvalFormulaErr"), StringUtils.formatWithString(
					LanguageManager.getString(0,
							"FormulaSpecProperty"), "TitleFontFamily"));
			js.showError(msg);
			return false;
		}

		js.appState.protocolMappings.put(this.id + ".TitleFontFamily", sessionHolder.session);

		rc = this.titleForegroundColorValue.ref.evaluateWithResult(js, sessionHolder);
		if (rc != 0)
		{
			String msg;

			msg = StringUtils.formatWithString(LanguageManager.getString(0,
					"EvalFormulaErr"), StringUtils.formatWithString(
					LanguageManager.getString(0,
							"FormulaSpecProperty"), "TitleForegroundColor"));
			js.showError(msg);
			return false;
		}

		js.appState.protocolMappings.put(this.id + ".TitleForegroundColor", sessionHolder.session);

		rc = this.axisFontSizeValue.ref.evaluateWithResult(js, sessionHolder);
		if (rc != 0)
		{
			String msg;

			msg = StringUtils.formatWithString(LanguageManager.getString(0,
					"EvalFormulaErr"), StringUtils.formatWithString(
					LanguageManager.getString(0,
							"FormulaSpecProperty"), "AxisFontSize"));
			js.showError(msg);
			return false;
		}

		js.appState.protocolMappings.put(this.id + ".AxisFontSize", sessionHolder.session);

		rc = this.axisFontFamilyValue.ref.evaluateWithResult(js, sessionHolder);
		if (rc != 0)
		{
			String msg;

			msg = StringUtils.formatWithString(LanguageManager.getString(0,
					"EvalFormulaErr"), StringUtils.formatWithString(
					LanguageManager.getString(0,
							"FormulaSpecProperty"), "AxisFontFamily"));
			js.showError(msg);
			return false;
		}

		js.appState.protocolMappings.put(this.id + ".AxisFontFamily", sessionHolder.session);

		rc = this.axisForegroundColorValue.ref.evaluateWithResult(js, sessionHolder);
		if (rc != 0)
		{
			String msg;

			msg = StringUtils.formatWithString(LanguageManager.getString(0,
					"EvalFormulaErr"), StringUtils.formatWithString(
					LanguageManager.getString(0,
							"FormulaSpecProperty"), "AxisForegroundColor"));
			js.showError(msg);
			return false;
		}

		js.appState.protocolMappings.put(this.id + ".AxisForegroundColor", sessionHolder.session);

		rc = this.labelFontSizeValue.ref.evaluateWithResult(js, sessionHolder);
		if (rc != 0)
		{
			String msg;

			msg = StringUtils.formatWithString(LanguageManager.getString(0,
					"EvalFormulaErr"), StringUtils.formatWithString(
					LanguageManager.getString(0,
							"FormulaSpecProperty"), "LabelFontSize"));
			js.showError(msg);
			return false;
		}

		js.appState.protocolMappings.put(this.id + ".LabelFontSize", sessionHolder.session);

		rc = this.labelFontFamilyValue.ref.evaluateWithResult(js, sessionHolder);
		if (rc != 0)
		{
			String msg;

			msg = StringUtils.formatWithString(LanguageManager.getString(0,
					"EvalFormulaErr"), StringUtils.formatWithString(
					LanguageManager.getString(0,
							"FormulaSpecProperty"), "LabelFontFamily"));
			js.showError(msg);
			return false;
		}

		js.appState.protocolMappings.put(this.id + ".LabelFontFamily", sessionHolder.session);

		rc = this.labelForegroundColorValue.ref.evaluateWithResult(js, sessionHolder);
		if (rc != 0)
		{
			String msg;

			msg = StringUtils.formatWithString(LanguageManager.getString(0,
					"EvalFormulaErr"), StringUtils.formatWithString(
					LanguageManager.getString(0,
							"FormulaSpecProperty"), "LabelForegroundColor"));
			js.showError(msg);
			return false;
		}

		js.appState.protocolMappings.put(this.id + ".LabelForegroundColor", sessionHolder.session);

		// Color keys are numbered from 1, so index 0 is stored as `Color1` and index 9 as
		// `Color10`.
		for (int i = 0; i < colorValues.length; i++)
		{
			rc = this.colorValues[i].ref.evaluateWithResult(js, sessionHolder);
			if (rc != 0)
			{
				String msg;

				msg = StringUtils.formatWithString(LanguageManager.getString(0,
						"EvalFormulaErr"), StringUtils.formatWithString(
								LanguageManager.getString(0,
								"FormulaSpecProperty"),
								String.format("PROP_COLOR%d_NAME", i + 1)));
				js.showError(msg);
				return false;
			}

			js.appState.protocolMappings.put(this.id + "." + String.format("Color%d", i + 1), sessionHolder.session);
		}

		// The base class evaluation runs only after every formula of this control has succeeded.
		return super.evaluateFormulas(js);
	}


	/**
	 * Checks the data source and parses every formula into its holder, collecting all problems
	 * into one string instead of stopping at the first. Each error line names the parent, the item
	 * type and this control's id. The caller must have set `dataSource`, since its `indexOf` is
	 * called unconditionally. The return value is this control's messages followed by those of the
	 * base class.
	 */
	@Override
	public String validate (UserAction app, String parentName)
	{
		int rc;
		StringBuilder sb = new StringBuilder();
		// Error position and length are shared by every parse below; each error report reads them
		// immediately after its own parse, before the next parse overwrites them.
		IntBox errorPos = new IntBox(), errorLen = new IntBox();
		int sepPos;
		String sourceId;
		AppElement sourceAppElement;
		FieldLayout dataSet;

		// The data source is either an element id or `id.column`. For example, `Q1.Amount` gives
		// source `Q1` and column `Amount`, while `Q1` alone gives no column check.
		sepPos = this.dataSource.indexOf('.');
		if (sepPos == -1)
			sourceId = this.dataSource;
		else
			sourceId = this.dataSource.substring(0, sepPos);

		// Only download items, query sources and table actions expose a data set. Any other
		// element, or an unknown id, produces an error and leaves `dataSet` null, which skips the
		// column check.
		sourceAppElement = app.items.findById(sourceId);
		if (sourceAppElement == null)
		{
			dataSet = null;
			UserAction.appendValidationError(
					sb,
					parentName, "", this.getItemType(), this.id,
					LanguageManager.getMainString("ValidErr_DataSourceUnrecognized"));
		}
		else if (sourceAppElement instanceof DownloadItem)
			dataSet = ((DownloadItem) sourceAppElement).dataSet;
		else if (sourceAppElement instanceof QuerySource)
			dataSet = ((QuerySource) sourceAppElement).dataSet;
		else if (sourceAppElement instanceof TableAction)
			dataSet = ((TableAction) sourceAppElement).dataSet;
		else
		{
			dataSet = null;
			UserAction.appendValidationError(
					sb,
					parentName, "", this.getItemType(), this.id,
					LanguageManager.getMainString("ValidErr_DataSourceNotDataSource"));
		}

		// With a column part, the column must exist in the data set and its item type must be 3;
		// otherwise one of the two data source errors is added.
		if (dataSet != null &&
			sepPos > -1)
		{
			String columnId;
			ItemHolder itemHolder;

			columnId = this.dataSource.substring(sepPos + 1);
			itemHolder = new ItemHolder();
			if (dataSet.resolveField(columnId, itemHolder) == false)
				UserAction.appendValidationError(
						sb,
						parentName, "", this.getItemType(), this.id,
						LanguageManager.getMainString("ValidErr_DataSourceUnrecognized"));
			else if (itemHolder.item.type != 3)
				UserAction.appendValidationError(
						sb,
						parentName, "", this.getItemType(), this.id,
						LanguageManager.getMainString("ValidErr_DataSourceNotDataSource"));
		}

		// An empty record filter is replaced by the constant formula `1`, so the holder is always
		// filled. A user filter whose result type is not 2 is reported with the `TypeNumber`
		// wording.
		if (StringUtils.isEmpty(this.recordFilter))
			Formula.parseInternal(app, "1", null, this.recordFilterValue, errorPos, errorLen);
		else
		{
			rc = Formula.parseInternal(app, this.recordFilter, null, this.recordFilterValue, errorPos, errorLen);
			if (rc != 0)
			{
				UserAction.appendFormulaError(
						sb,
						parentName, "", this.getItemType(), this.id,
						LanguageManager.getMainString("FormulaFilter"),
						rc, this.recordFilter,
						errorPos.count, errorLen.count);
			}
			else if (this.recordFilterValue.ref.getType() != 2)
			{
				String msg, args[] = new String[2];

				args[0] = LanguageManager.getMainString("FormulaFilter");
				args[1] = LanguageManager.getMainString("TypeNumber");

				msg = LanguageManager.getMainString("ValidErr_FormulaResWrongType");
				msg = StringUtils.formatPlaceholders(msg, args);

				UserAction.appendValidationError(
						sb,
						parentName, "", this.getItemType(), this.id,
						msg);
			}
		}

		// The status filter is checked and parsed by the shared status character helper, which
		// writes into `statusFilterValue` and appends any error to the same builder.
		UserAction.validateStatusChar(
				app,
				sb, parentName, "", this.getItemType(), this.id, this.statusFilter,
				LanguageManager.getMainString("FormulaStatusCharacter"),
				this.statusFilterValue, true);

		// A title, when given, must parse and have result type 1, which is reported with the
		// `TypeString` wording. Without a title, the holder shares the application's `valueHolder`
		// reference.
		if (StringUtils.isEmpty(this.titleFormula) == false)
		{
			rc = Formula.parseInternal(app, this.titleFormula, null, this.titleValue, errorPos, errorLen);
			if (rc != 0)
			{
				UserAction.appendFormulaError(
						sb,
						parentName, "", this.getItemType(), this.id,
						"ChartTitle",
						rc, this.titleFormula,
						errorPos.count, errorLen.count);
			}
			else if (this.titleValue.ref.getType() != 1)
			{
				String msg, args[] = new String[2];

				args[0] = "ChartTitle";
				args[1] = LanguageManager.getMainString("TypeString");

				msg = LanguageManager.getMainString("ValidErr_FormulaResWrongType");
				msg = StringUtils.formatPlaceholders(msg, args);

				UserAction.appendValidationError(
						sb,
						parentName, "", this.getItemType(), this.id,
						msg);
			}
		}
		else
			this.titleValue.ref = app.valueHolder.ref;

		// series
		if (StringUtils.isEmpty(this.seriesFormula) == false)
		{
			rc = Formula.parseInternal(app, this.seriesFormula, null, this.seriesValue, errorPos, errorLen);
			if (rc != 0)
			{
				UserAction.appendFormulaError(
						sb,
						parentName, "", this.getItemType(), this.id,
						"Series",
						rc, this.seriesFormula,
						errorPos.count, errorLen.count);
			}
		}
		else
		{
			UserAction.appendValidationError(
					sb,
					parentName, "", this.getItemType(), this.id,
					StringUtils.formatWithString(LanguageManager.getMainString("ValidErr_ItemNotDefined"), "Series"));
		}

		// values
		if (StringUtils.isEmpty(this.valuesFormula) == false)
		{
			rc = Formula.parseInternal(app, this.valuesFormula, null, this.valuesValue, errorPos, errorLen);
			if (rc != 0)
			{
				UserAction.appendFormulaError(
						sb,
						parentName, "", this.getItemType(), this.id,
						"Values",
						rc, this.valuesFormula,
						errorPos.count, errorLen.count);
			}
			else if (this.valuesValue.ref.getType() != 2)
			{
				String msg, args[] = new String[2];

				args[0] = "Values";
				args[1] = LanguageManager.getMainString("TypeNumber");

				msg = LanguageManager.getMainString("ValidErr_FormulaResWrongType");
				msg = StringUtils.formatPlaceholders(msg, args);

				UserAction.appendValidationError(
						sb,
						parentName, "", this.getItemType(), this.id,
						msg);
			}
		}
		else
		{
			UserAction.appendValidationError(
					sb,
					parentName, "", this.getItemType(), this.id,
					StringUtils.formatWithString(LanguageManager.getMainString("ValidErr_ItemNotDefined"), "Values"));
		}

		// values title
		if (StringUtils.isEmpty(this.valuesTitleFormula) == false)
		{
			rc = Formula.parseInternal(app, this.valuesTitleFormula, null, this.valuesTitleValue, errorPos, errorLen);
			if (rc != 0)
			{
				UserAction.appendFormulaError(
						sb,
						parentName, "", this.getItemType(), this.id,
						"ValuesTitle",
						rc, this.valuesTitleFormula,
						errorPos.count, errorLen.count);
			}
		}
		else
			this.valuesTitleValue.ref = app.valueHolder.ref;

		// category sequence
		if (StringUtils.isEmpty(this.categorySequenceFormula) == false)
		{
			rc = Formula.parseInternal(app, this.categorySequenceFormula, null, this.categorySequenceValue, errorPos, errorLen);
			if (rc != 0)
			{
				UserAction.appendFormulaError(
						sb,
						parentName, "", this.getItemType(), this.id,
						"CategorySequence",
						rc, this.categorySequenceFormula,
						errorPos.count, errorLen.count);
			}
		}
		else
			this.categorySequenceValue.ref = app.valueHolder.ref;

		// category labels
		if (StringUtils.isEmpty(this.categoryLabelsFormula) == false)
		{
			rc = Formula.parseInternal(app, this.categoryLabelsFormula, null, this.categoryLabelsValue, errorPos, errorLen);
			if (rc != 0)
			{
				UserAction.appendFormulaError(
						sb,
						parentName, "", this.getItemType(), this.id,
						"CategoryLabels",
						rc, this.categoryLabelsFormula,
						errorPos.count, errorLen.count);
			}
		}
		else
			this.categoryLabelsValue.ref = app.valueHolder.ref;

		// category title
		if (StringUtils.isEmpty(this.categoryTitleFormula) == false)
		{
			rc = Formula.parseInternal(app, this.categoryTitleFormula, null, this.categoryTitleValue, errorPos, errorLen);
			if (rc != 0)
			{
				UserAction.appendFormulaError(
						sb,
						parentName, "", this.getItemType(), this.id,
						"CategoryTitle",
						rc, this.categoryTitleFormula,
						errorPos.count, errorLen.count);
			}
		}
		else
			this.categoryTitleValue.ref = app.valueHolder.ref;

		// Each slot gets a new holder before parsing, so a holder left from an earlier `validate`
		// call is replaced, not reused. Empty colors share `app.valueHolder.ref`.
		for (int i = 0; i < colorFormulas.length; i++)
		{
			String formulaStr = colorFormulas[i];
			this.colorValues[i] = new RefHolder();

			if (StringUtils.isEmpty(formulaStr) == false)
			{
				rc = Formula.parseInternal(app, formulaStr, null, this.colorValues[i], errorPos, errorLen);
				if (rc != 0)
				{
					UserAction.appendFormulaError(
							sb,
							parentName, "", this.getItemType(), this.id,
							String.format("PROP_COLOR%d_NAME", i + 1),
							rc, formulaStr,
							errorPos.count, errorLen.count);

				}
			}
			else
				this.colorValues[i].ref = app.valueHolder.ref;
		}

		// a result of 1 means the background color formula is empty
		rc = Formula.parseInternal(app, this.backgroundColorFormula, null, this.backgroundColorValue, errorPos, errorLen);
		// Result 0 is success, result 1 falls back to the shared value holder, and any other code
		// is reported as a formula error.
		if (rc == 0)
		{
		}
		else if (rc == 1)
			this.backgroundColorValue.ref = app.valueHolder.ref;
		else
		{
			UserAction.appendFormulaError(
					sb,
					parentName, "", this.getItemType(), this.id,
					StringUtils.formatWithString(LanguageManager.getString(0,
							"FormulaSpecProperty"), "BackgroundColor"),
					rc, this.backgroundColorFormula,
					errorPos.count, errorLen.count);
		}
		// The type check runs only on success, so an empty background or a failed parse never adds
		// a second, type-related message.
		if (rc == 0)
		{
			if (this.backgroundColorValue.ref.getType() != 1)
			{
				String msg, args[] = new String[2];

				args[0] = StringUtils.formatWithString(LanguageManager.getString(0,
							"FormulaSpecProperty"), "BackgroundColor");
				args[1] = LanguageManager.getString(0, "TypeString");

				msg = LanguageManager.getString(0,
						"ValidErr_FormulaResWrongType");
				msg = StringUtils.formatPlaceholders(msg, args);

				UserAction.appendValidationError(
						sb,
						parentName, "", this.getItemType(), this.id,
						msg);
			}
		}

		// Title font family
		if (StringUtils.isEmpty(this.titleFontFamilyFormula) == false)
		{
			rc = Formula.parseInternal(app, this.titleFontFamilyFormula, null, this.titleFontFamilyValue, errorPos, errorLen);
			if (rc != 0)
			{
				UserAction.appendFormulaError(
						sb,
						parentName, "", this.getItemType(), this.id,
						"TitleFontFamily",
						rc, this.titleFontFamilyFormula,
						errorPos.count, errorLen.count);
			}
		}
		else
			this.titleFontFamilyValue.ref = app.valueHolder.ref;

		// Title font size
		if (StringUtils.isEmpty(this.titleFontSizeFormula) == false)
		{
			rc = Formula.parseInternal(app, this.titleFontSizeFormula, null, this.titleFontSizeValue, errorPos, errorLen);
			if (rc != 0)
			{
				UserAction.appendFormulaError(
						sb,
						parentName, "", this.getItemType(), this.id,
						"TitleFontSize",
						rc, this.titleFontSizeFormula,
						errorPos.count, errorLen.count);
			}
			else if (this.titleFontSizeValue.ref.getType() != 2)
			{
				String msg, args[] = new String[2];

				args[0] = "TitleFontSize";
				args[1] = LanguageManager.getMainString("TypeNumber");

				msg = LanguageManager.getMainString("ValidErr_FormulaResWrongType");
				msg = StringUtils.formatPlaceholders(msg, args);

				UserAction.appendValidationError(
						sb,
						parentName, "", this.getItemType(), this.id,
						msg);
			}
		}
		else
			Formula.parseInternal(app, "-1", null, this.titleFontSizeValue, errorPos, errorLen);

		// Title fore color
		if (StringUtils.isEmpty(this.titleForegroundColorFormula) == false)
		{
			rc = Formula.parseInternal(app, this.titleForegroundColorFormula, null, this.titleForegroundColorValue, errorPos, errorLen);
			if (rc != 0)
			{
				UserAction.appendFormulaError(
						sb,
						parentName, "", this.getItemType(), this.id,
						"TitleForegroundColor",
						rc, this.titleForegroundColorFormula,
						errorPos.count, errorLen.count);
			}
		}
		else
			this.titleForegroundColorValue.ref = app.valueHolder.ref;

		// Axis font family
		if (StringUtils.isEmpty(this.axisFontFamilyFormula) == false)
		{
			rc = Formula.parseInternal(app, this.axisFontFamilyFormula, null, this.axisFontFamilyValue, errorPos, errorLen);
			if (rc != 0)
			{
				UserAction.appendFormulaError(
						sb,
						parentName, "", this.getItemType(), this.id,
						"AxisFontFamily",
						rc, this.axisFontFamilyFormula,
						errorPos.count, errorLen.count);
			}
		}
		else
			this.axisFontFamilyValue.ref = app.valueHolder.ref;

		// Axis font size
		if (StringUtils.isEmpty(this.axisFontSizeFormula) == false)
		{
			rc = Formula.parseInternal(app, this.axisFontSizeFormula, null, this.axisFontSizeValue, errorPos, errorLen);
			if (rc != 0)
			{
				UserAction.appendFormulaError(
						sb,
						parentName, "", this.getItemType(), this.id,
						"AxisFontSize",
						rc, this.axisFontSizeFormula,
						errorPos.count, errorLen.count);
			}
			else if (this.axisFontSizeValue.ref.getType() != 2)
			{
				String msg, args[] = new String[2];

				args[0] = "AxisFontSize";
				args[1] = LanguageManager.getMainString("TypeNumber");

				msg = LanguageManager.getMainString("ValidErr_FormulaResWrongType");
				msg = StringUtils.formatPlaceholders(msg, args);

				UserAction.appendValidationError(
						sb,
						parentName, "", this.getItemType(), this.id,
						msg);
			}
		}
		else
			Formula.parseInternal(app, "-1", null, this.axisFontSizeValue, errorPos, errorLen);

		// Axis fore color
		if (StringUtils.isEmpty(this.axisForegroundColorFormula) == false)
		{
			rc = Formula.parseInternal(app, this.axisForegroundColorFormula, null, this.axisForegroundColorValue, errorPos, errorLen);
			if (rc != 0)
			{
				UserAction.appendFormulaError(
						sb,
						parentName, "", this.getItemType(), this.id,
						"AxisForegroundColor",
						rc, this.axisForegroundColorFormula,
						errorPos.count, errorLen.count);
			}
		}
		else
			this.axisForegroundColorValue.ref = app.valueHolder.ref;

		// Label font family
		if (StringUtils.isEmpty(this.labelFontFamilyFormula) == false)
		{
			rc = Formula.parseInternal(app, this.labelFontFamilyFormula, null, this.labelFontFamilyValue, errorPos, errorLen);
			if (rc != 0)
			{
				UserAction.appendFormulaError(
						sb,
						parentName, "", this.getItemType(), this.id,
						"LabelFontFamily",
						rc, this.labelFontFamilyFormula,
						errorPos.count, errorLen.count);
			}
		}
		else
			this.labelFontFamilyValue.ref = app.valueHolder.ref;

		// Label font size
		if (StringUtils.isEmpty(this.labelFontSizeFormula) == false)
		{
			rc = Formula.parseInternal(app, this.labelFontSizeFormula, null, this.labelFontSizeValue, errorPos, errorLen);
			if (rc != 0)
			{
				UserAction.appendFormulaError(
						sb,
						parentName, "", this.getItemType(), this.id,
						"LabelFontSize",
						rc, this.labelFontSizeFormula,
						errorPos.count, errorLen.count);
			}
			else if (this.labelFontSizeValue.ref.getType() != 2)
			{
				String msg, args[] = new String[2];

				args[0] = "LabelFontSize";
				args[1] = LanguageManager.getMainString("TypeNumber");

				msg = LanguageManager.getMainString("ValidErr_FormulaResWrongType");
				msg = StringUtils.formatPlaceholders(msg, args);

				UserAction.appendValidationError(
						sb,
						parentName, "", this.getItemType(), this.id,
						msg);
			}
		}
		else
			Formula.parseInternal(app, "-1", null, this.labelFontSizeValue, errorPos, errorLen);

		// Label fore color
		if (StringUtils.isEmpty(this.labelForegroundColorFormula) == false)
		{
			rc = Formula.parseInternal(app, this.labelForegroundColorFormula, null, this.labelForegroundColorValue, errorPos, errorLen);
			if (rc != 0)
			{
				UserAction.appendFormulaError(
						sb,
						parentName, "", this.getItemType(), this.id,
						"LabelForegroundColor",
						rc, this.labelForegroundColorFormula,
						errorPos.count, errorLen.count);
			}
		}
		else
			this.labelForegroundColorValue.ref = app.valueHolder.ref;

		// Base class messages follow this control's own in the returned string, on a new line.
		String baseMessages = super.validate(app, parentName);
		if (!StringUtils.isEmpty(baseMessages) && sb.length() > 0)
			sb.append('\n');
		sb.append(baseMessages);
		return sb.toString();
	}


	/**
	 * Reads settings of the form `key:value`, splitting at the first colon, so `title:'a:b'` gives
	 * key `title` and value `'a:b'`. An entry with no colon becomes a key with an empty value, and
	 * an entry starting with a colon is skipped. Formula values are passed through
	 * `UserAction.unquote`, while chart type, data source, orientation and legend location are
	 * kept as written. Flags go through `parseYesNo` with false as the default. A repeated key
	 * overwrites the earlier value, and unknown keys are handed to `setProperty`.
	 */
	public void parseSettings (ArrayList<String> settings)
	{
		String key, value;
		int equalsSignPos;
		String s;

		for (int i = 0; i < settings.size(); i++)
		{
			s = settings.get(i);

			equalsSignPos = s.indexOf(':');
			if (equalsSignPos == -1)
			{
				key = s;
				value = "";
			}
			else if (equalsSignPos == 0)
				continue;
			else
			{
				key = s.substring(0, equalsSignPos);
				value = s.substring(equalsSignPos + 1);
			}

			if (key.equals("title"))
				this.titleFormula = UserAction.unquote(value);
			else if (key.equals("type"))
				this.chartType = value;
			else if (key.equals("ds"))
				this.dataSource = value;
			else if (key.equals("rf"))
				this.recordFilter = UserAction.unquote(value);
			else if (key.equals("sf"))
				this.statusFilter = UserAction.unquote(value);
			else if (key.equals("srs"))
				this.seriesFormula = UserAction.unquote(value);
			else if (key.equals("vals"))
				this.valuesFormula = UserAction.unquote(value);
			else if (key.equals("valti"))
				this.valuesTitleFormula = UserAction.unquote(value);
			else if (key.equals("valtitleor"))
				this.valuesTitleOrientation = value;
			else if (key.equals("catlbls"))
				this.categoryLabelsFormula = UserAction.unquote(value);
			else if (key.equals("catseq"))
				this.categorySequenceFormula = UserAction.unquote(value);
			else if (key.equals("catti"))
				this.categoryTitleFormula = UserAction.unquote(value);
			else if (key.equals("bkc"))
				this.backgroundColorFormula = UserAction.unquote(value);
			else if (key.equals("clr1"))
				this.colorFormulas[0] = UserAction.unquote(value);
			else if (key.equals("clr2"))
				this.colorFormulas[1] = UserAction.unquote(value);
			else if (key.equals("clr3"))
				this.colorFormulas[2] = UserAction.unquote(value);
			else if (key.equals("clr4"))
				this.colorFormulas[3] = UserAction.unquote(value);
			else if (key.equals("clr5"))
				this.colorFormulas[4] = UserAction.unquote(value);
			else if (key.equals("clr6"))
				this.colorFormulas[5] = UserAction.unquote(value);
			else if (key.equals("clr7"))
				this.colorFormulas[6] = UserAction.unquote(value);
			else if (key.equals("clr8"))
				this.colorFormulas[7] = UserAction.unquote(value);
			else if (key.equals("clr9"))
				this.colorFormulas[8] = UserAction.unquote(value);
			else if (key.equals("clr10"))
				this.colorFormulas[9] = UserAction.unquote(value);
			else if (key.equals("afs"))
				this.axisFontSizeFormula = UserAction.unquote(value);
			else if (key.equals("aff"))
				this.axisFontFamilyFormula = UserAction.unquote(value);
			else if (key.equals("afc"))
				this.axisForegroundColorFormula = UserAction.unquote(value);
			else if (key.equals("afb"))
				this.axisBold = UserAction.parseYesNo(value, false);
			else if (key.equals("afi"))
				this.axisItalic = UserAction.parseYesNo(value, false);
			else if (key.equals("afu"))
				this.axisUnderline = UserAction.parseYesNo(value, false);
			else if (key.equals("lblfs"))
				this.labelFontSizeFormula = UserAction.unquote(value);
			else if (key.equals("lblff"))
				this.labelFontFamilyFormula = UserAction.unquote(value);
			else if (key.equals("lblfc"))
				this.labelForegroundColorFormula = UserAction.unquote(value);
			else if (key.equals("lblb"))
				this.labelBold = UserAction.parseYesNo(value, false);
			else if (key.equals("lbli"))
				this.labelItalic = UserAction.parseYesNo(value, false);
			else if (key.equals("lblul"))
				this.labelUnderline = UserAction.parseYesNo(value, false);
			else if (key.equals("tfs"))
				this.titleFontSizeFormula = UserAction.unquote(value);
			else if (key.equals("tff"))
				this.titleFontFamilyFormula = UserAction.unquote(value);
			else if (key.equals("tfc"))
				this.titleForegroundColorFormula = UserAction.unquote(value);
			else if (key.equals("tfb"))
				this.titleBold = UserAction.parseYesNo(value, false);
			else if (key.equals("tfi"))
				this.titleItalic = UserAction.parseYesNo(value, false);
			else if (key.equals("tfu"))
				this.titleUnderline = UserAction.parseYesNo(value, false);
			else if (key.equals("hglv"))
				this.horizontalGridVisible = UserAction.parseYesNo(value, false);
			else if (key.equals("vglv"))
				this.verticalGridVisible = UserAction.parseYesNo(value, false);
			else if (key.equals("lgdloc"))
				this.legendLocation = value;
			else if (key.equals("bt"))
			{
				// A non-numeric value resets transparency to 0. A numeric value is clamped, so
				// `150` becomes 100 and `-5` becomes 0.
				try
				{
					this.backgroundTransparency = Integer.parseInt(UserAction.unquote(value));
					clampTransparency(this.backgroundTransparency);
				}
				catch (NumberFormatException e)
				{
					this.backgroundTransparency = 0;
					e.printStackTrace();
				}
			}
			else
				this.setProperty(key, value);
		}
	}

	// Keeps the background transparency within 0..100; the argument is not used
	private void clampTransparency (int value)
	{
		// Clamping works on the field directly; the value is first stored by the caller.
		if (this.backgroundTransparency < 0)
			this.backgroundTransparency = 0;
		else if (this.backgroundTransparency > 100)
			this.backgroundTransparency = 100;
	}
}
