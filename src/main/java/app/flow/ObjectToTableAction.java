/*
 * Appends one fixed-width record to an open table record set, then branches to the next connector
 * or sets the error state. parseParams fills the target id, the status spec and the per-field
 * formula sources. getValidationMessages parses those sources into fieldFormulas and hands
 * formulaHolder to the status-character check. execute reads fieldFormulas by position, so
 * validation must have run before execute. In execute, each formula result is converted to text,
 * checked against the field width and right-padded, so the line is the status character followed
 * by the fields in layout order. A metric record is written in the finally block when metrics are
 * enabled.
 */
package app.flow;

import android.util.Log;

import app.core2.ActionType;
import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;
import formula.Formula;
import session.ClientSession;
import util.DateUtils;
import util.IntBox;
import util.LongBox;
import util.RefHolder;
import util.SessionHolder;
import util.StringBox;
import util.StringBoxHolder;
import util.Stopwatch;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Locale;

public class ObjectToTableAction extends AppElement {

	private String sourceId;//"so"
	private String targetTableId;//"tt"
	/**
	 * A value of exactly one character is used directly as the record's status character; any
	 * other length is treated as a formula and evaluated through formulaHolder at run time.
	 */
	private String tableStatus;//"ts"
	/**
	 * Entries are formula source text, not plain names, and are matched by position to the target
	 * table's fields; an empty entry is validated as an empty-string formula.
	 */
	private ArrayList<String> fieldNames = new ArrayList<String>();//"f"
	/**
	 * Filled only by getValidationMessages, one entry per successfully parsed fieldNames entry;
	 * index i pairs with layout field i during execute.
	 */
	private ArrayList<Formula> fieldFormulas = new ArrayList<Formula>();
	/**
	 * The constructor gives it an empty Formula, and validateStatusChar receives this holder
	 * during validation.
	 */
	private RefHolder formulaHolder = new RefHolder();//For the status character formula
	/**
	 * The labels of these connectors are the item ids written to appState.status; each stays null
	 * until a next or errnext line is parsed.
	 */
	private Pair2 nextConnector;
	private Pair2 errorConnector;

	/**
	 * Instantiates a new object to table action.
	 *
	 * @param id the id
	 * @param detail the detail
	 */
	public ObjectToTableAction(String id, String detail) {
		super(id, detail);
		formulaHolder.ref = new Formula();		
	}

	/**
	 * Gets the error target id.
	 *
	 * @return the error target id
	 */
	private String errorTargetId() {
		// Returns "" when no errnext line was parsed, so the status is then set to an empty id.
		return this.errorConnector == null ? "" : this.errorConnector.label;
	}
	
	/**
	 * Gets the next target id.
	 *
	 * @return the next target id
	 */
	private String nextTargetId() {
		return this.nextConnector == null ? "" : this.nextConnector.label;
	}
	
	/* (non-Javadoc)
	 * @see app.flow.AppElement#execute(session.ClientSession, app.definition.UserAction)
	 */
	@Override
	public boolean execute(ClientSession session, UserAction appDef) {
		// Reused for the status formula and for every field formula; each evaluation leaves its
		// result in rightValue.session as type plus text, number or date.
		SessionHolder rightValue = new SessionHolder();							
		StringBuffer tableLine = null;
		// resolvePath fills objectRef with the resolved item and pathPart with any unconsumed
		// remainder of targetTableId.
		StringBoxHolder objectRef = new StringBoxHolder();
		StringBox pathPart = new StringBox(); 			
		RecordSet recordSet;
		LongBox lbox = new LongBox();	
		long execTime = 0;
		FieldLayout layout;
		TypedValue2 field;
		String value="";
		IntBox longData = new IntBox();
		// The stopwatch and the finally-block metric only take effect when shouldLogMetric is true
		// for this definition.
		boolean logMetric = shouldLogMetric(appDef);
		Stopwatch watch = new Stopwatch(logMetric);
		boolean retVal = false;
		try 
		{
			//Resolve target Table Id
			recordSet = RecordSet.resolvePath(session, this.targetTableId, objectRef, pathPart);
			// An unresolvable target is reported through reportError and returns false; the
			// finally block still runs.
			if (recordSet == null) {
				session.reportError(StringUtils.formatWithString(LanguageManager.getString(0,
						"InvalidRecSet"), this.targetTableId));
				return retVal;
			}

			// The resolved item must be a TableAction and the path must be fully consumed;
			// otherwise an error is reported and false is returned.
			if (!(objectRef.box instanceof TableAction)) {
				session.reportError(StringUtils.formatWithString(LanguageManager.getString(0,
						"ItemNotATable"), this.targetTableId));
				retVal = false;
			}else if (!StringUtils.isEmpty(pathPart.text)) {
				session.reportError(StringUtils.formatWithString(LanguageManager.getString(0,
						"InvalidRecSet"), this.targetTableId));
				retVal = false;
			} else {
				//Write to Table.
				if (!recordSet.isOpen()) {
					session.reportError(StringUtils.formatWithString(
							LanguageManager.getString(0, "RecordSetNotOpen"), this.targetTableId));
					retVal = false;
				}else {		
					// The capacity adds one to recordLength to make room for the leading status
					// character.
					tableLine = new StringBuffer(recordSet.structure.recordLength+1);

					//get store/table status char
					char statusChar;
					// Example: ts "A" gives 'A' directly. A formula that yields "AB" or "" fails
					// the length check, and one that yields "*" is rejected. Each of these
					// failures returns false.
					if (this.tableStatus.length() == 1) {
						statusChar = this.tableStatus.charAt(0);
					}  else {
						if (this.formulaHolder.ref.evaluateWithResult(session, rightValue) != 0) {
							session.reportError(StringUtils.formatWithString(
									LanguageManager.getString(0, "EvalFormulaErr"),
									LanguageManager.getString(0, "FormulaStatusCharacter")));
							return retVal;
						} else if (rightValue.session.text.length() != 1) {
							session.reportError(StringUtils.formatWithString(LanguageManager.getString(0,
									"ValidErr_StatusCharBadData"), LanguageManager.getString(0,
											"FormulaStatusCharacter")));
							return retVal;
						} else {
							statusChar = rightValue.session.text.charAt(0);
							if (statusChar == '*') {
								session.reportError(StringUtils.formatWithString(
										LanguageManager.getString(0, "ValidErr_StatusCharAllStatus"),
										LanguageManager.getString(0, "FormulaStatusCharacter")));
								return retVal;
							}
						}
					}

					tableLine.append(statusChar);
					longData.count++;	//for status char						

					layout = recordSet.getStructure();
					// The loop bound is fieldNames.size(), yet layout.fields and fieldFormulas are
					// indexed with the same i; validation only accepts equal fieldNames and table
					// field counts.
					for (int i = 0; i < this.fieldNames.size(); i++) {
						field = layout.fields.get(i);

						// A failed evaluation returns false at once; the partial line is discarded
						// and no record is added.
						if (this.fieldFormulas.get(i).evaluateWithResult(session, rightValue) != 0) {
							session.reportError(StringUtils.formatWithString(
									LanguageManager.getString(0, "EvalFormulaErr"),
									StringUtils.formatWithString(
											LanguageManager.getString(0, "FormulaFieldSpec"),
											field.text)));
							return false;
						} else {
							// Type 3 is a date, type 2 a number; anything else is written as text.
							if (rightValue.session.type == 3) {
								// Dates become 8-character yyyyMMdd text, so the field needs a
								// width of at least 8.
								rightValue.session.text = DateUtils.formatDate(rightValue.session.date, "yyyyMMdd");
							} else if (rightValue.session.type == 2) {
								double d = rightValue.session.number;
								// The cast detects whole numbers: 42.0 casts to 42 and compares
								// equal, so it takes the integer branch, while 2.5 does not.
								int intValue = (int) d;
								if (intValue != d) {
									// Formats with field.length-1 decimals using Locale.US so the
									// separator is '.'. Example, width 6 and 2.5: "%.5f" gives
									// "2.50000" (7 chars), which is cut to "2.5000", then trailing
									// zeros are stripped to give "2.5". The cut truncates and does
									// not round.
									value = String.format(Locale.US,
											String.format("%%.%df", field.length - 1),
											rightValue.session.number);

									int j = value.indexOf('.');
									if (value.length() > field.length && j >= 0 && j < field.length) {
										value = value.substring(0, field.length);
									}
									// Zeros are stripped only while a '.' is present, so integer
									// digits such as those in "100" are never removed; a bare
									// trailing '.' is dropped next.
									while(value.indexOf('.') >= 0 && value.endsWith("0")) {
										value = value.substring(0, value.length()-1);
									}
									if (value.endsWith(".")) {
										value = value.substring(0, value.length()-1);
									}
								} else {
									value = String.format("%d", intValue);//Always int
								}
								rightValue.session.text = value;
							}
						}

						// A value wider than its field is not truncated. The error message and
						// error connector are set and true is returned, so the flow continues on
						// the error branch and no record is added.
						if (rightValue.session.text.length() > field.length) {
							session.appState.errorMessage = StringUtils.formatWithString(
									LanguageManager.getString(0, "DataTooLongForField"), field.text);
							session.appState.status = errorTargetId();
							return true;
						}
						// Right-padding makes every field exactly field.length wide, e.g. "AB" in
						// a width-5 field becomes "AB   ".
						tableLine.append(StringUtils.padRightSpaces(rightValue.session.text, field.length));
						longData.count += tableLine.length();
						// lbox counts completed fields and is the count reported in the metric
						// record.
						lbox.value++;                                            
					} //for
					// The record is added through the record set registered under targetTableId;
					// if addRecord returns false, retVal stays false and the status is left
					// unchanged.
					if (session.recordSets.get(this.targetTableId).addRecord(session, tableLine.toString())) {
						session.appState.status = nextTargetId();
						retVal =  true;
					}					
				}
			}		
		} finally {
			// The finally block records the metric on every exit, including early returns;
			// lbox.value then holds the number of fields written.
			if(logMetric) {
				execTime = watch.elapsedMillis();
				Log.d("ObjectToTable", "Exec time is "+execTime);
				MetricsLoggerHelper.writeAppItemMetricsRecordToFile(ActionType.ObjectToTable,
						UserAction.unquote(this.getDetail()),
						null, String.valueOf(lbox.value), String.valueOf(execTime), null);
			}
		}
		return retVal;
	}

	@Override
	public String getName() {
		return "ObjectToTable";
	}

	@Override
	protected String getParamSummary() {
		// Labels and values are concatenated with no separators between entries.
		StringBuilder sb = new StringBuilder();
		
		sb.append("ObjectToTable");
		sb.append("Source Object ID :");
		sb.append(this.sourceId);

		sb.append("Target Table ID :");
		sb.append(this.targetTableId);

		sb.append("Table Status :");
		sb.append(this.tableStatus);

		for (String field : this.fieldNames) {
			sb.append("Child Node - Field ID : ");
			sb.append(field);
		}
		return sb.toString();
	}

	@Override
	public boolean parseParams(ClientSession session, ArrayList<String> lines) {
		String lineData;
		int index;
		String key, value;
		
		// Each line is key:value. The key is lower-cased with Locale.US. A line without a colon
		// becomes a key with an empty value, a line starting with a colon is skipped, and unknown
		// keys are ignored.
		for (int i = 0; i < lines.size(); i++) {			
			lineData = lines.get(i);
			//Break into name+value			
			index = lineData.indexOf(':');
			if (index == -1) {
				key = lineData;
				value = "";//No colon: the whole line is the key
			} else if (index == 0) {
				//No name at beginning of line
				continue;
			} else {
				// key name
				key = lineData.substring(0, index).toLowerCase(Locale.US);
				value = lineData.substring(index + 1);
			}
			
			if (key.equals("so")) {
				this.sourceId = value;
			}else if (key.equals("tt")) {
				this.targetTableId = value;
			}else if (key.equals("ts")) {
				this.tableStatus = UserAction.unquote(value);
			} else if (key.equals("errnext")) {
				this.errorConnector = parseConnector(value, "OnErrorConnector");
			} else if (key.equals("next")) {
				this.nextConnector = parseConnector(value, "NextConnector");				
			}else if (key.equals("f")) {
				try {
					// The value is split on ';' with quoting respected, and each part is unquoted
					// and appended, so repeated f lines accumulate fields. A parsing exception is
					// printed and the loop moves on.
					ArrayList<String> params = UserAction.splitQuoted(value, ';');
					String field;
					for (int j = 0; j < params.size(); j++) {
						field = params.get(j);
						this.fieldNames.add(UserAction.unquote(field));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}	
			} else if (key.equals("met")) {
				// parseYesNo is given true as its default.
				this.metricEnabled = UserAction.parseYesNo(value, true);
			}
		}
		return true;
	}

	@Override
	public boolean parseMoreParams(ClientSession session, ArrayList<String> params) {	
		// No extra parameters are used; the method always reports success.
		return true;
	}

	@Override
	public String getValidationMessages(UserAction appDef, String blockId, String blockName, int level) {
		// Returns the concatenated messages, which are empty when nothing was found. As a side
		// effect it appends parsed field formulas to fieldFormulas.
		AppElement appItem;
		TableAction table;
		StringBuilder messages = new StringBuilder();
		RefHolder formula = new RefHolder();
		IntBox start = new IntBox();
		IntBox end = new IntBox();

		// Source Object Name
		if (StringUtils.isEmpty(this.sourceId)) {
			UserAction.appendValidationError(messages, blockId,
					blockName,
					getName(),
					"",
					LanguageManager.getMainString("ValidErr_DataSourceNotDefined"));
		}

		// table name 
		if (StringUtils.isEmpty(this.targetTableId)) {
			UserAction.appendValidationError(messages, blockId,
					blockName,
					getName(),
					"",
					LanguageManager.getMainString("ValidErr_TargetDataSetNotDefined"));
		} else {
			appItem = appDef.items.findById(this.targetTableId);
			if (appItem == null) {
				UserAction.appendValidationError(messages, blockId,
						blockName,
						getName(),
						getDetail(),
						StringUtils.formatWithString(
								LanguageManager.getMainString("ValidErr_ItemDoesNotExist"),
								this.targetTableId));
			} else if (appItem instanceof TableAction) {
				table = (TableAction) appItem;

				// The number of field specs must equal the table's field count; when it differs,
				// no field formulas are parsed at all.
				if (this.fieldNames.size() != table.dataSet.fields.size()) {
					UserAction.appendValidationError(messages, blockId,
							blockName,
							getName(),
							getDetail(),
							LanguageManager.getMainString("ValidErr_ValueCountNotFieldCount"));
				} else {
					// field data
					String data;
					int errCode;
					for (int i = 0; i < this.fieldNames.size(); i++) {
						data = this.fieldNames.get(i);
						if (!StringUtils.isEmpty(data)) {												
							// Each successful parse appends formula.ref, so fieldFormulas lines up
							// with fieldNames only when every entry parses.
							errCode = Formula.parseInternal(appDef, data, null, formula, start, end);
							if (errCode != 0) {
								UserAction.appendFormulaError(messages, blockId,
										blockName,
										getName(),
										getDetail(),
										LanguageManager.getMainString("FormulaField"),
										errCode,
										data, start.count, end.count);
							} else {
								this.fieldFormulas.add(formula.ref);
							}
						} else {							
							// An empty spec is parsed as the literal "", so that field is written
							// as spaces only.
							errCode = Formula.parseInternal(appDef, "\"\"", null, formula, start, end);
							if (errCode != 0) {
								UserAction.appendFormulaError(messages, blockId,
										blockName,
										getName(),
										getDetail(),
										LanguageManager.getMainString("FormulaField"),
										errCode,
										data, start.count, end.count);
							} else {
								this.fieldFormulas.add(formula.ref);
							}
						}
					}
				}					
			} else {
				// The id exists but names something other than a table.
				String[] replacements = { this.targetTableId, "Table" };
				UserAction.appendValidationError(messages,
						blockId, blockName,
						getName(),
						getDetail(), StringUtils.formatPlaceholders(
								LanguageManager.getMainString("ValidErr_ItemNotOneItem"), replacements));
			}
		}

		// Table status character
		UserAction.validateStatusChar(appDef, messages, blockId, blockName,
				getName(),
				getDetail(), this.tableStatus,
				LanguageManager.getMainString("FormulaTargetStatusCharacter"), 
				this.formulaHolder, false);
		
		// The next and error connector targets are checked against the definition at the given
		// level whether or not earlier checks failed.
		UserAction.validateItemRef(appDef, messages, blockId, blockName, getName(),
				getDetail(), nextTargetId(),
				LanguageManager.getMainString("NextItem_Next"),
				level);
		
		UserAction.validateItemRef(appDef, messages, blockId, blockName, getName(),
				getDetail(), errorTargetId(),
				LanguageManager.getMainString("NextItem_Err"),
				level);

		return messages.toString();
	}
}
