/*
 * Models a drop-down list whose entries come either from a data source path, with text, value,
 * record-filter and status formulas, or from a fixed list of configured items, and which also has
 * font, colour and style settings. loadProperties turns "key:value" strings into the formula
 * texts, flags and item list. validate compiles those texts into the RefHolder fields, checks each
 * result type and returns the collected error messages. evaluateFormulas then runs the compiled
 * font and colour formulas for a session and stores each result in the session's protocol
 * mappings, so it relies on the holders that validate has filled.
 */
package app.controls;

import java.util.ArrayList;

import flow.UserAction;
import app.flow.AppElement;
import app.flow.BaseControl;
import app.flow.ConfigItem;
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

/*
 *   The DropDownListControl class represents a drop down combo box.
 */

/**
 * DropDownListControl presents the drop down list control.
 */
public final class DropDownListControl extends BaseControl 
{
	/**
	 * Style flags start false and are set only by the "bld", "und" and "itl" entries in
	 * loadProperties, each read with parseYesNo and a default of false.
	 */
	public boolean bold = false;
	public boolean underline = false;
	public boolean italic = false;
	public boolean enabled2 = false;
	public int justification = 0; // 0 = left, 1 = right, 2 = center
	/**
	 * Formula texts for the font and colour properties, loaded from the "fsz", "ffm", "fgc" and
	 * "bkc" entries. validate compiles them into the matching private result holders.
	 */
	public String fontSizeFormula = "";
	public String fontFamilyFormula = "";
	public String foregroundColorFormula = "";
	public String backgroundColorFormula = "";
	
	/**
	 * Set from the "ds" entry. When it is non-empty and starts with an identifier character,
	 * validate checks the data-source formulas below instead of the fixed items. It takes the form
	 * "Source" or "Source.Field", split at the first dot.
	 */
	public String dataSourcePath = "";
	/**
	 * These formula texts stay null unless loadProperties finds their entries, and validate checks
	 * them with StringUtils.isEmpty before compiling them.
	 */
	public String dataValueFormula;
	public String dataTextFormula;
	public String recordFilterFormula;
	public String statusFilterFormula;
	/**
	 * Set from the unquoted "sv" entry and not read anywhere else in this class.
	 */
	public String selectedValue = "";
	
	/**
	 * Compiled by validate only in its data-source branch: text and value must yield type 1, and
	 * the record filter must yield type 2.
	 */
	public RefHolder recordFilterResult = new RefHolder();
	public RefHolder textResult = new RefHolder();
	public RefHolder valueResult = new RefHolder();
	public RefHolder statusCharacterResult = new RefHolder();
	
	/**
	 * Compiled by validate on every call and then dereferenced by evaluateFormulas, one per font
	 * or colour property.
	 */
	private RefHolder fontFamilyResult = new RefHolder();
	private RefHolder fontSizeResult = new RefHolder();
	private RefHolder foregroundColorResult = new RefHolder();
	private RefHolder backgroundColorResult = new RefHolder();
	
	
	/**
	 * Fixed entries used when there is no data source. loadProperties only appends to this list,
	 * so several "it" entries add up rather than replace each other.
	 */
	public ArrayList<ConfigItem> items;

	/** Constructs a new DropDownListControl and initialize the available 
	 * properties and events for drop down list control object.
	 */	
	public DropDownListControl() {
		properties.add(new PropertyDef("TabIndex", 2, 0));
		properties.add(new PropertyDef("SelectedValue", 1, 0));
		properties.add(new PropertyDef("Items", 8, 2));
		properties.add(new PropertyDef("DataSource", 1, 2));
		properties.add(new PropertyDef("DataText", 6, 2));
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
		
		events.add(new EventDef("GotFocus"));
		events.add(new EventDef("LostFocus"));
		events.add(new EventDef("Changed"));
		events.add(new EventDef("KeyPress"));
		
		this.items = new ArrayList<ConfigItem>();
		// "Changed" is one of the four events registered just above.
		defaultEvent = "Changed"; 
	}
	
	/**
	 * Returns the type name of this item.
	 */
	@Override
	public String getItemType() {
		return "FCDropDownList";
	}
	
	/**
	 * Instructs this item to evaluate the formulas associated with its properties.
	 */
	@Override
	public boolean evaluateFormulas(ClientSession session) {
		// One holder is reused for all four evaluations, so each result is put into the mappings
		// before the next evaluation runs.
		SessionHolder valueResult = new SessionHolder();
		
		// A non-zero return means failure. The error names the property, and the method returns
		// false at once, so the later properties and the base evaluation are skipped while any
		// mappings already stored stay in place.
		if(this.fontFamilyResult.ref.evaluateWithResult(session, valueResult) != 0) {
			session.error(StringUtils.formatWithString(
					LanguageManager.getString(0,"EvalFormulaErr"),
					StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), "FontFamily")));
			
			return false;
		}
		
		// The key joins the control id and the property name; for an id of "list1" it is
		// "list1.FontFamily".
		session.appState.protocolMappings.put(id + ".FontFamily", valueResult.session);
		
		if(this.fontSizeResult.ref.evaluateWithResult(session, valueResult) != 0){
			session.error(StringUtils.formatWithString(
					LanguageManager.getString(0,"EvalFormulaErr"),
					StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), "FontSize")));
			
			return false;
		}
		
		session.appState.protocolMappings.put(id + ".FontSize", valueResult.session);
		
		if(this.foregroundColorResult.ref.evaluateWithResult(session, valueResult) != 0){
			session.error(StringUtils.formatWithString(
					LanguageManager.getString(0,"EvalFormulaErr"),
					StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), "ForegroundColor")));
			
			return false;
		}
		
		session.appState.protocolMappings.put(id + ".ForegroundColor", valueResult.session);
		
		if(this.backgroundColorResult.ref.evaluateWithResult(session, valueResult) != 0){
			session.error(StringUtils.formatWithString(
					LanguageManager.getString(0,"EvalFormulaErr"),
					StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), "BackgroundColor")));
		
			return false;
		}
		
		session.appState.protocolMappings.put(id + ".BackgroundColor", valueResult.session);
		
		// This is reached only when all four evaluations succeed, and the base result becomes the
		// method's result.
		return super.evaluateFormulas(session);
	}

	/**
	 * Scans through the formulas associated with the given object for compile-time errors, returning the
	 * error messages or a blank string (if there are no errors).
	 */
	@Override
	public String validate(UserAction appDef, String propertyName) {
		// Every parseInternal call in this method shares these two position boxes, and each error
		// message reads them straight after the call that filled them.
		IntBox startPosition = new IntBox();
		IntBox startLine = new IntBox();
		StringBuilder builder = new StringBuilder();
		
		// Both the emptiness test and the first-character test must pass. A path such as "" or one
		// starting with a non-identifier character falls through to the fixed-item checks at the
		// else branch.
		boolean useDataSource = StringUtils.isEmpty(this.dataSourcePath) == false && BaseControl.isIdentifierChar(this.dataSourcePath.charAt(0));	
		if(useDataSource) {
			// For "orders.lines" the index is 6, so the id looked up is "orders" and the field is
			// "lines"; without a dot the whole path is the id.
			int index = this.dataSourcePath.indexOf('.');
			FieldLayout fl = null;
			AppElement item = appDef.items.findById((index == -1 ? this.dataSourcePath : this.dataSourcePath.substring(0, index)));
			
			// An unknown id leaves fl null, so the field check below is skipped, but the text,
			// value, filter and status checks still run.
			if(item == null) {
				UserAction.appendValidationError(
						builder,
						propertyName, 
						"",
						getItemType(), 
						this.id,
						LanguageManager.getMainString("ValidErr_DataSourceUnrecognized")
				);
			} else if(item instanceof DownloadItem) {
				// Only these three item kinds supply a field layout; every other kind is rejected
				// in the else branch.
				DownloadItem di = (DownloadItem)item;
				
				fl = di.dataSet;
			} else if(item instanceof QuerySource) {
				QuerySource qs = (QuerySource)item;
				
				fl = qs.dataSet;
			} else if(item instanceof TableAction) {
				TableAction ta = (TableAction)item;
				
				fl = ta.dataSet;	
			} else {
				UserAction.appendValidationError(
						builder,
						propertyName, 
						"",
						getItemType(), 
						this.id,
						LanguageManager.getMainString("ValidErr_DataSourceNotDataSource")
				);
			}
			
			// A field is resolved only when the path has a dot. A resolved field whose type code
			// is not 3 is reported as not being a data source.
			if(fl != null && index > -1) {
				ItemHolder itemHolder = new ItemHolder();
				
				if(!fl.resolveField(this.dataSourcePath.substring(index + 1), itemHolder)) {
					UserAction.appendValidationError(
							builder, 
							propertyName, 
							"",
							getItemType(), 
							this.id,
							LanguageManager.getMainString("ValidErr_DataSourceUnrecognized")
					);	
				} else if(itemHolder.item.type != 3) {
					UserAction.appendValidationError(
							builder, 
							propertyName, 
							"",
							getItemType(), 
							this.id,
							LanguageManager.getMainString("ValidErr_DataSourceNotDataSource")
					);	
				}
			}
			
			// check text formula
			if(StringUtils.isEmpty(this.dataTextFormula)) {
				UserAction.appendValidationError(
						builder, 
						propertyName, 
						"",
						getItemType(), 
						this.id,
						LanguageManager.getMainString("ValidErr_ListTextNotDef"));
			} else {
				// A non-zero return reports a formula error at the stored position. Otherwise the
				// result type must be 1, which the message labels as a string.
				int result = Formula.parseInternal(appDef, this.dataTextFormula, null, this.textResult, startPosition, startLine);
				if(result != 0) {
					UserAction.appendFormulaError(builder, propertyName, "", getItemType(), this.id, LanguageManager.getMainString("FormulaLine"), result, dataTextFormula, startPosition.count, startLine.count);
				} else if(this.textResult.ref.getType() != 1) {
					String[] placeholders = {
							LanguageManager.getMainString("FormulaLine"),
							LanguageManager.getMainString("TypeString")
					};
					
					
					UserAction.appendValidationError(
							builder,
							propertyName,
							"",
							getItemType(),
							id,
							StringUtils.formatPlaceholders(
									LanguageManager.getMainString("ValidErr_FormulaResWrongType"), placeholders)
					);
				}
			}
			
			// check value formula
			if(StringUtils.isEmpty(this.dataValueFormula)) {
				UserAction.appendValidationError(builder, propertyName, "", getItemType(), id, LanguageManager.getMainString("ValidErr_ListValueNotDef"));
			} else {
				// This follows the same pattern as the text check: an empty text is reported as
				// not defined, and a compiled result other than type 1 is reported as the wrong
				// type.
				int result = Formula.parseInternal(appDef, this.dataValueFormula, null, this.valueResult, startPosition, startLine);
				if(result != 0) {
					UserAction.appendFormulaError(builder, propertyName, "", getItemType(), id, LanguageManager.getMainString("FormulaValue"), result, dataValueFormula, startPosition.count, startLine.count);
				} else if(this.valueResult.ref.getType() != 1) {
					String[] placeholders = {
						LanguageManager.getMainString("FormulaValue"),
						LanguageManager.getMainString("TypeString")
					};
					
					UserAction.appendValidationError(
							builder,
							propertyName,
							"",
							getItemType(),
							id,
							StringUtils.formatPlaceholders(
									LanguageManager.getMainString("ValidErr_FormulaResWrongType"),
									placeholders)
					);
				}
			}
			
			// check record filter formula
			if(StringUtils.isEmpty(this.recordFilterFormula)) {
				// An empty record filter is compiled as the constant "1", so recordFilterResult
				// holds a formula in either case; the return of this call is not checked.
				Formula.parseInternal(appDef, "1", null, this.recordFilterResult, startPosition, startLine);
			} else {
				int result = Formula.parseInternal(appDef, this.recordFilterFormula, null, this.recordFilterResult, startPosition, startLine);
				if(result != 0) {
					UserAction.appendFormulaError(
							builder,
							propertyName,
							"",
							getItemType(),
							id,
							LanguageManager.getMainString("FormulaFilter"),
							result, 
							recordFilterFormula,
							startPosition.count,
							startLine.count);
				} else if(this.recordFilterResult.ref.getType() != 2) {
					String[] placeholders = {
						LanguageManager.getMainString("FormulaFilter"),
						LanguageManager.getMainString("TypeNumber")
					};
					
					UserAction.appendValidationError(
							builder,
							propertyName,
							"",
							getItemType(),
							id,
							StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), placeholders) 
					);
				}
			}
			
			// check status
			UserAction.validateStatusChar(appDef,
			builder, 
			propertyName,
			"",
			getItemType(), 
			id,
			statusFilterFormula, 
			LanguageManager.getMainString("FormulaStatusCharacter"), 
			this.statusCharacterResult, 
			true);
		} else {			
			// Without a data source, each configured item's text and value are compiled into the
			// item's own holders. Messages number items from 1, so the item at index 0 is reported
			// as item "1", and an empty list adds no messages here.
			for(int i = 0; i < this.items.size();++i) {
				ConfigItem item = this.items.get(i);
				
				if(StringUtils.isEmpty(item.name)) {
					UserAction.appendValidationError(
							builder,
							propertyName,
							"",
							getItemType(),
							id,
							LanguageManager.getMainString("ValidErr_ListTextNotDef")
					);
				} else {
					// The item's name is its display text and is compiled into item.nameFormula. A
					// parse failure reports the numbered "FormulaLine" label, and a non-string
					// result reports the same label with the expected string type.
					int result = Formula.parseInternal(appDef, item.name, null, item.nameFormula, startPosition, startLine);
					if(result != 0) {
						String[] placeholders = {
							LanguageManager.getMainString("FormulaLine"),
							String.valueOf(i+1)
						};
						
						UserAction.appendFormulaError(builder ,propertyName, "", getItemType(), id, StringUtils.formatPlaceholders(
								LanguageManager.getMainString("FormulaForNumberedItem"), placeholders),
								result,
								item.name,
								startPosition.count,
								startLine.count
						);
					} else if(item.nameFormula.ref.getType() !=1 ) {
						String[] placeholders = {
							LanguageManager.getMainString("FormulaLine"),
							String.valueOf(i+1)
						};
						
						String[] placeholders2 = {
							StringUtils.formatPlaceholders(LanguageManager.getMainString("FormulaForNumberedItem"), placeholders),
							LanguageManager.getMainString("TypeString")
						};
						
						UserAction.appendValidationError(builder, propertyName, "", getItemType(), id,
								StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), placeholders2));
					}
					
				}
				
				// check value formula
				if(StringUtils.isEmpty(item.value)) {
					UserAction.appendValidationError(
							builder,
							propertyName, 
							"",
							getItemType(), 
							id,
							LanguageManager.getMainString("ValidErr_ListValueNotDef")
					);
				} else {
					// This mirrors the text check for the item's value, using the numbered
					// "FormulaValue" label.
					int result = Formula.parseInternal(appDef, item.value, null, item.valueFormula,startPosition, startLine);
					if(result != 0) {
						String[] placeholders = {
							LanguageManager.getMainString("FormulaValue"),
							String.valueOf(i+1)
						};
						
						UserAction.appendFormulaError(builder ,propertyName, "", getItemType(), id, StringUtils.formatPlaceholders(
								LanguageManager.getMainString("FormulaForNumberedItem"), placeholders),
								result,
								item.value,
								startPosition.count,
								startLine.count
						);
					} else if(item.valueFormula.ref.getType() !=1 ) {
						String[] placeholders = {
							LanguageManager.getMainString("FormulaValue"),
							String.valueOf(i+1)
						};
						
						String[] placeholders2 = {
							StringUtils.formatPlaceholders(LanguageManager.getMainString("FormulaForNumberedItem"), placeholders),
							LanguageManager.getMainString("TypeString")
						};
						
						UserAction.appendValidationError(builder, propertyName, "", getItemType(), id,
								StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), placeholders2));
					}
				}
			}
		}
		
		// Check font family formula
		int result = Formula.parseInternal(
				appDef,
				this.fontFamilyFormula, 
				null, 
				this.fontFamilyResult,
				startPosition, 
				startLine
		);
		// A return of 1 is not reported as an error; the holder takes the formula held in
		// appDef.valueHolder instead of the one just parsed.
		if(result == 1) {
			this.fontFamilyResult.ref = appDef.valueHolder.ref;
		} else if(result != 0) {
			UserAction.appendFormulaError(
					builder, 
					propertyName, 
					"",
					getItemType(), 
					this.id, 
					StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "FontFamily"),
					result, 
					this.fontFamilyFormula, 
					startPosition.count, 
					startLine.count);
		} else if(this.fontFamilyResult.ref.getType()!= 1) {
			String[] placeholders = { StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "FontFamily"),
									  LanguageManager.getMainString("TypeString")
			};
			
			UserAction.appendValidationError(
					builder,
					propertyName, 
					"", 
					getItemType(), 
					this.id, 
					StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), placeholders));
		}
		
		// Check font size formula
		result = Formula.parseInternal(
				appDef,
				this.fontSizeFormula,
				null,
				this.fontSizeResult,
				startPosition,
				startLine
		);
		// For font size, a return of 1 instead compiles the constant "-1" into the holder, and the
		// return of that second call is not checked.
		if (result == 1) {
			Formula.parseInternal(
					appDef, 
					"-1", 
					null, 
					this.fontSizeResult, 
					startPosition, 
					startLine
			);
		} else if (result != 0) {
			UserAction.appendFormulaError(
					builder, 
					propertyName, 
					"", 
					getItemType(), 
					this.id, 
					StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "FontSize"),
					result, 
					this.fontSizeFormula, 
					startPosition.count, 
					startLine.count);
		} else if(this.fontSizeResult.ref.getType() != 2){
			// Font size is the only one of the four style formulas that must yield type 2,
			// labelled as a number; the other three must yield type 1.
			String[] placeholders = { StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "FontSize"),
										LanguageManager.getMainString("TypeNumber")
			};
			
			UserAction.appendValidationError(
					builder, 
					propertyName, 
					"",
					getItemType(), 
					this.id, 
					StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), placeholders));
		}
		
		// Check foreground color formula
		result = Formula.parseInternal(
				appDef, 
				this.foregroundColorFormula, 
				null, 
				this.foregroundColorResult, 
				startPosition, 
				startLine
		);
		// As with the font family, a return of 1 puts appDef.valueHolder's formula into the
		// holder.
		if(result == 1) {
			this.foregroundColorResult.ref = appDef.valueHolder.ref;
		} else if(result != 0) {
			UserAction.appendFormulaError(
					builder,
					propertyName, 
					"", 
					getItemType(), 
					this.id, 
					StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "ForegroundColor"),
					result, 
					foregroundColorFormula, 
					startPosition.count, 
					startLine.count);
		} else if(this.foregroundColorResult.ref.getType() != 1) {
			String[] placeholders = { StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "ForegroundColor"),
										LanguageManager.getMainString("TypeString")
			};
			
			UserAction.appendValidationError(
					builder, 
					propertyName, 
					"", 
					getItemType(), 
					this.id, 
					StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), placeholders));
		}
		
		// Check background color formula
		result = Formula.parseInternal(
				appDef, 
				this.backgroundColorFormula, 
				null, 
				backgroundColorResult, 
				startPosition, 
				startLine);
		
		// This handles a return of 1 the same way as the font family and foreground colour.
		if(result == 1) {
			this.backgroundColorResult.ref = appDef.valueHolder.ref;
		} else if(result != 0) {
			UserAction.appendFormulaError(builder,
					propertyName,
					"",
					getItemType(), 
					this.id, 
					StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "BackgroundColor"),
					result, 
					this.backgroundColorFormula, 
					startPosition.count, 
					startLine.count
			);
		} else if(this.backgroundColorResult.ref.getType() != 1){
			String[] placeholders = { StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), "BackgroundColor"),
										LanguageManager.getMainString("TypeString")
			};
			
			UserAction.appendValidationError(
					builder,
					propertyName,
					"",
					getItemType(),
					this.id,
					StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), placeholders)
			);
		}
		
		// Base-class messages follow this control's on a new line.
		String baseMessages = super.validate(appDef, propertyName);
		// The newline is added only when both parts have text, so "A" and "B" give "A\nB". An
		// empty base result appends nothing.
		if(!StringUtils.isEmpty(baseMessages) && builder.length() > 0)
			builder.append('\n');
		builder.append(baseMessages);
		return builder.toString();
	}
	
	/**
	 * Each entry is split at its first colon, so the value may itself contain colons. An entry
	 * with no colon becomes a key with an empty value, one starting with a colon is skipped, and
	 * any key not handled here is passed to setProperty.
	 */
	public void loadProperties(ArrayList<String> properties) {

		for(int i = 0; i < properties.size();i++) {
			String key;
			String value;
			String p = properties.get(i);
			
			int position = p.indexOf(':');
			
			if(position == -1) {
				key = p;
				value = "";
			} else if(position == 0) {
				continue;
			} else {
				key = p.substring(0, position);
				
				value = p.substring(position+1);
			}
			
			if(key.equals("ds")) {
				this.dataSourcePath = value;
			} else if(key.equals("dt")) {
				this.dataTextFormula = UserAction.unquote(value);
			} else if(key.equals("dv")) {
				this.dataValueFormula = UserAction.unquote(value);
			} else if(key.equals("rf")) {
				this.recordFilterFormula = UserAction.unquote(value);
			} else if(key.equals("sf")) {
				this.statusFilterFormula = UserAction.unquote(value);
			} else if(key.equals("sv")) {
				this.selectedValue = UserAction.unquote(value);
			} else if(key.equals("it")) {
				String text, val;
				ArrayList<String> itemsList;
				
				try {
					itemsList = UserAction.splitQuoted(value,';');
				} catch(Exception ex) {
					// An unreadable list yields one empty entry, which validate reports as not defined.
					itemsList = new ArrayList<String>();
					itemsList.add("");
				}
				
				for(int j = 0; j < itemsList.size(); j++) {
					// p, position and key are reused inside this branch. This does not affect the
					// outer key comparison, because the "it" branch has already been chosen.
					p = itemsList.get(j);
					text = "";
					val = "";
					
					try {
						ArrayList<String> itemProperties = UserAction.splitQuoted(p, '~');
						
						for(int k = 0;k < itemProperties.size(); k++) {
							p = itemProperties.get(k);
							position = p.indexOf('=');
							
							// A pair is skipped when '=' is missing, comes first or comes last, so
							// "t=" leaves the text empty.
							if(position < 1 || position == p.length() - 1) {
								continue;
							}
								
							key = p.substring(0, position).toLowerCase();
							if(key.equals("t")) {
								text = UserAction.unquote(p.substring(position+1));
							} else if(key.equals("v")) {
								val = UserAction.unquote(p.substring(position+1));
							}
						}
					} catch(Exception ex) {
						// keep whatever text and value were read so far
					}
					
					// An item is added even with an empty text or value, and validate then reports
					// it as not defined.
					this.items.add(new ConfigItem(text, val));
				}
			} else if(key.equals("fsz")) {
				this.fontSizeFormula = UserAction.unquote(value);
			} else if(key.equals("ffm")) {
				this.fontFamilyFormula = UserAction.unquote(value);
			} else if(key.equals("fgc")) {
				this.foregroundColorFormula = UserAction.unquote(value);
			} else if(key.equals("bkc")) {
				this.backgroundColorFormula = UserAction.unquote(value);
			} else if(key.equals("itl")) {
				this.italic = UserAction.parseYesNo(value, false);
			} else if(key.equals("bld")) {
				this.bold = UserAction.parseYesNo(value, false);
			} else if(key.equals("und")) {
				this.underline = UserAction.parseYesNo(value, false);
			} else if(key.equals("jst")) {
				// The value is matched without regard to case. Any value other than l, r or c
				// leaves the justification unchanged.
				value = value.toLowerCase();
				
				if(value.equals("l"))
					this.justification = 0;
				else if(value.equals("r"))
					this.justification = 1;
				else if(value.equals("c"))
					this.justification = 2;
			} else {
				this.setProperty(key, value);
			}
		}
	}
}
