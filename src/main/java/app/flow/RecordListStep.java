/*
 * Runs a record-list step. parseParams reads key:value lines into the fields.
 * getValidationMessages checks those fields and compiles the line, filter and status texts into
 * the RefHolder fields. execute evaluates the compiled formulas to build one display row per
 * matching record, waits for the user's choice and sets the session status to the next, escape or
 * no-data connector label. execute reads displayFormula.ref and filterFormula.ref directly, so it
 * depends on validation having compiled them first. The summary built during execute is what
 * getParamSummary returns.
 */
package app.flow;

import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import formula.Formula;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;
import session.ClientSession;
import util.IntBox;
import util.ItemHolder;
import util.RefHolder;
import util.SessionHolder;
import util.StringBox;
import util.StringBoxHolder;
import util.StringUtils;

/**
 * Defines a RecordList Step. When a RecordList Step is executed, it lists the records of the
 * data source that match the status character and the filter, each formatted by the line formula.
 * The user can scroll the list and make a selection (PRESS ENTER). If the user
 * aborts (PRESS ESCAPE), the original record position is restored and the escape connector is followed.
 */
public final class RecordListStep extends AppElement {
	/**
	 * Table name, optionally followed by '.' and a list field, e.g. "Orders.Items"; validation
	 * looks up "Orders" among the app items and requires "Items" to resolve to a type-3 field.
	 */
	public String dataSource;
	/**
	 * Parameter summary rebuilt by each execute call and returned by getParamSummary; it stays
	 * empty until the first run.
	 */
	public String message = "";
	/**
	 * Compiled formula holders: statusFormula is handed to the status-character validation,
	 * displayFormula is filled from listText and filterFormula from filterText.
	 */
	public RefHolder statusFormula = new RefHolder();
	public RefHolder displayFormula = new RefHolder();
	public RefHolder filterFormula = new RefHolder();
	/**
	 * One-based first display row as configured; execute hands startRow - 1 to the session, and
	 * validation accepts 1 to 80.
	 */
	public int startRow = 0;
	public int linesPerRecord = 1;
	/**
	 * 'f' leaves the first listed row selected; 'c' preselects the row of the record that was
	 * current before the step ran; validation rejects any other letter.
	 */
	public char initRecord = 'f';
	public String listText = "";
	public boolean escapeEnabled = false;
	/**
	 * Either one literal status character, where '*' disables status matching, or formula text of
	 * any other length; parseParams resets an empty value to '*'.
	 */
	public String statusCharacter = Character.toString('*');
	public String filterText = "";
	/**
	 * Connector targets; an unset connector reads as an empty label through the getters below.
	 */
	private Pair2 nextConnector, escapeConnector, noDataConnector;

	public RecordListStep(String id, String detail) {
		super(id, detail);
	}

	private String getEscapeConnector() {
		return escapeConnector == null ? "" : escapeConnector.label;
	}

	private String getNextConnector() {
		return nextConnector == null ? "" : nextConnector.label;
	}

	private String getNoDataConnector() {
		return noDataConnector == null ? "" : noDataConnector.label;
	}

	@Override
	public boolean execute(ClientSession session, UserAction app) {
		SessionHolder value = new SessionHolder();
		StringBoxHolder source = new StringBoxHolder();
		StringBox tableName = new StringBox();
		// Summary of the inputs for getParamSummary; later steps append the escape outcome and the
		// selected data.
		message = StringUtils.formatPlaceholders("Source ID [{0}];Source Status [{1}];Selected Record [{2}];Display Formula [{3}];", dataSource, statusCharacter, String.valueOf(initRecord), displayFormula.ref.toString());
		// Resolves dataSource to the record set to list; a null result means no record set matched
		// the path.
		RecordSet sr = RecordSet.resolvePath(session, dataSource, source, tableName);
		if (sr == null) {
			session.showError(StringUtils.formatWithString(LanguageManager.getString(0, "InvalidRecSet"), dataSource));
			return false;
		}
		// a non-empty text here means the path could not be resolved
		if (!StringUtils.isEmpty(tableName.text)) {
			session.showError(StringUtils.formatWithString(LanguageManager.getString(0, "InvalidRecSet"), dataSource));
			return false;
		}
		// A closed or empty record set is not an error: the step returns true and follows the
		// no-data connector.
		if (!sr.isOpen()) {
			session.appState.status = getNoDataConnector();
			return true;
		}
		if (sr.recordCount == 0) {
			session.appState.status = getNoDataConnector();
			return true;
		}
		// fetch status string, if status character is a formula
		char status = '*';
		// If statusCharacter contains just a single character, that character is the status,
		// else the statusCharacter contains the formula for the status character.
		if (statusCharacter.length() == 1) { // Character
			status = statusCharacter.charAt(0);
		} else { 
			// A nonzero return means evaluation failed; otherwise the result text must be exactly
			// one character, e.g. "A", to serve as the status.
			if (statusFormula.ref.evaluateWithResult(session, value) != 0) {
				session.showError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaStatusCharacter")));
				return false;
			}
			if (value.session.text.length() != 1) {
				session.showError(StringUtils.formatWithString(LanguageManager.getString(0, "ValidErr_StatusCharBadData"), LanguageManager.getString(0, "FormulaStatusCharacter")));
				return false;
			}
			status = value.session.text.charAt(0);
		}
		// Save recordset current selected record number, record buffer.
		long origRecord = sr.currentRecord;
		String origData = sr.currentData;
		// initialize
		StringBox recordBuffer = new StringBox();
		session.startIndex = startRow - 1; // display starts at 0
		session.recordLines = linesPerRecord;
		session.stepSize = 1;
		session.escapeEnabled = escapeEnabled;
		session.rows = new Vector<String>();
		session.selectedRow = 0;
		// Preset to 0x1b, so if waitForKey leaves keyPressed unchanged the outcome is handled as
		// an escape.
		session.keyPressed = 0x1b;
		// Maps each displayed row to its record number; sized for all records because filtering
		// can only shrink the list.
		long[] recordLocations = new long[(int) sr.recordCount];
		// After seeking to record 0, the loop calls readCurrent once per record number and uses
		// displayLineIndex as that record's number.
		sr.seekRecord(session, 0L);
		int filteredLineCount = 0;
		for (long displayLineIndex = 0; displayLineIndex < sr.recordCount; displayLineIndex++) {
			if (sr.readCurrent(session, recordBuffer) == RecordSet.ResultCode.fileError) {
				session.showError(LanguageManager.getString(0, "ReadingFromSource"));
				return false;
			}
			// Only records whose first character equals the status are listed; with status '*'
			// this check is skipped and every record passes.
			if (status != '*') {
				if (recordBuffer.text.charAt(0) != status) {
					continue;
				}
			}
			if (!StringUtils.isEmpty(filterText)) {
				if (this.filterFormula.ref.evaluate(session) != 0) {
					session.showError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaFilter")));
					return false;
				}
				// A filter result of zero skips the record; any nonzero number keeps it.
				if (filterFormula.ref.getNumber() == 0) {
					continue;
				}
			}
			if (displayFormula.ref.evaluate(session) != 0) {
				session.showError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaLine")));
				return false;
			}
			// Worked case: records 0..4, status 'A' matching records 1 and 3, original record 3
			// and initRecord 'c' give two rows, recordLocations {1, 3} and selectedRow 1.
			if ((displayLineIndex == origRecord) && (initRecord == 'c')) {
				// set selected Row
				session.selectedRow = filteredLineCount;
			}
			session.rows.addElement(displayFormula.ref.getString());
			recordLocations[filteredLineCount] = displayLineIndex;
			filteredLineCount++;
		}
		if (filteredLineCount == 0) {
			// there are no lines to display, pretend as if there is no data
			session.appState.status = getNoDataConnector();
			return true;
		}
		session.waitForKey();
		// Any key other than escape confirms the selection; selectedRow indexes recordLocations,
		// so row 1 in the example above seeks record 3 and reads it into the buffer.
		if (session.keyPressed != 0x1b) {
			message = StringUtils.formatWithString("{0} Escape Key Pressed [False];", message);
			// Position to correct position, read it and return
			sr.seekRecord(session, recordLocations[session.selectedRow]);
			if (sr.readCurrent(session, recordBuffer) == RecordSet.ResultCode.fileError) {
				session.showError(LanguageManager.getString(0, "ReadingFromSource"));
				return false;
			}
			session.appState.status = getNextConnector();
			message = StringUtils.formatPlaceholders("{0} Data of Selected Row [{1}];", message, recordBuffer.text);
		} else {
			// reset current record back and return
			sr.seekRecord(session, origRecord);
			// Restores the saved buffer text as well as the position, so the record set is as it
			// was before the list was shown.
			sr.setRecordBuffer(session, origData);
			session.appState.status = getEscapeConnector();
			message = StringUtils.formatWithString("{0} Escape Key Pressed [True];", message);
		}
		return true;
	}

	@Override
	public String getName() {
		return "RecordList";
	}

	@Override
	public String getParamSummary() {
		return message;
	}

	@Override
	public boolean parseParams(ClientSession session, ArrayList<String> params) {
		String line;
		// Each param is split at its first colon; a line with no key or with an empty value is
		// skipped, so "ds:" and ":x" are ignored, while "DS:Orders" sets dataSource because keys
		// are lower-cased.
		for (int i = 0; i < params.size(); i++) {
			line = params.get(i);
			int pos = line.indexOf(':');
			if (pos < 1 || pos == line.length() - 1)
				continue;
			String key = line.substring(0, pos).toLowerCase(Locale.US);
			String value = line.substring(pos + 1);

			if (key.equals("ds"))
				this.dataSource = value;
			else if (key.equals("fr")) { // 1 based outside app, 0 based in app
				try {
					this.startRow = Integer.parseInt(value);
				} catch (Exception e) {
					String[] args;
					args = new String[] { value, LanguageManager.getString(0, "Integer_ListRow") };
					session.showError(StringUtils.formatPlaceholders(LanguageManager.getString(0, "StringNotInteger"), args));
					return false;
				}
				// Example: "fr:0" or "fr:-2" parses but fails here, while "fr:abc" already fails
				// in the catch above.
				if (this.startRow < 1) {
					session.showError(LanguageManager.getString(0, "ValidErr_StartRowOutOfRange"));
					return false;
				}
			} else if (key.equals("lpr")) {
				// Unparsable values and values below one fall back to one line per record, with no
				// error reported.
				int x = 1;
				try {
					x = Integer.parseInt(value);
				} catch (Exception e1) {
				}
				if (x < 1)
					x = 1;
				this.linesPerRecord = x;
			} else if (key.equals("i")) { // initial position
				// Only the first non-blank character is kept, e.g. " c " gives 'c'; validation
				// later requires 'f' or 'c'.
				this.initRecord = value.trim().charAt(0);
			} else if (key.equals("line")) { // line format
				this.listText = UserAction.unquote(value);
			} else if (key.equals("next")) { // next connector
				this.nextConnector = AppElement.parseConnector(value, "NextConnector");
			} else if (key.equals("escnext")) { // escape connector
				this.escapeConnector = AppElement.parseConnector(value, "EscapeConnector");
			} else if (key.equals("nodnext")) { // no-data connector
				this.noDataConnector = AppElement.parseConnector(value, "NoDataConnector");
			} else if (key.equals("ec")) { // enable escape
				this.escapeEnabled = UserAction.parseYesNo(value, false);
			} else if (key.equals("st")) { // status char
				statusCharacter = UserAction.unquote(value);
			} else if (key.equals("fltr")) { // filter
				filterText = UserAction.unquote(value);
			}
		}
		// An empty st value reverts to '*', which execute treats as no status filter.
		if (StringUtils.isEmpty(statusCharacter)) {
			statusCharacter = Character.toString('*');
		}

		return true;
	}

	@Override
	public boolean parseMoreParams(ClientSession session, ArrayList<String> params) {
		return true;
	}

	@Override
	public String getValidationMessages(UserAction appDefinition, String appName, String routineName, int level) {
		// Collects every problem into one string instead of stopping at the first; an empty result
		// means all checks passed.
		StringBuilder errorBuilder = new StringBuilder();
		IntBox errorPosition = new IntBox();
		IntBox errorLength = new IntBox();
		// validate dataSource
		if (StringUtils.isEmpty(this.dataSource)) {
			UserAction.appendValidationError(errorBuilder, appName, routineName, getName(), getDetail(), LanguageManager.getMainString("ValidErr_DataSourceNotDefined"));
		} else {
			// Only the part before the first '.' names the source item; a DownloadItem,
			// QuerySource or TableAction supplies the layout used to check the field part.
			int pos = dataSource.indexOf('.');
			String table = pos == -1 ? dataSource : dataSource.substring(0, pos);
			AppElement element = appDefinition.items.findById(table);
			FieldLayout sourceLayout = null;
			if (element == null) {
				UserAction.appendValidationError(errorBuilder, appName, routineName, getName(), getDetail(), LanguageManager.getMainString("ValidErr_DataSourceUnrecognized"));
			} else if (element instanceof DownloadItem) {
				sourceLayout = ((DownloadItem) element).dataSet;
			} else if (element instanceof QuerySource) {
				sourceLayout = ((QuerySource) element).dataSet;
			} else if (element instanceof TableAction) {
				sourceLayout = ((TableAction) element).dataSet;
			} else {
				UserAction.appendValidationError(errorBuilder, appName, routineName, getName(), getDetail(), LanguageManager.getMainString("ValidErr_DataSourceNotDataSource"));
			}
			// The field part is checked only when a layout was found and the path contains a dot.
			if (sourceLayout != null && pos > -1) {
				ItemHolder it = new ItemHolder();
				if (!sourceLayout.resolveField(dataSource.substring(pos + 1), it)) {
					UserAction.appendValidationError(errorBuilder, appName, routineName, getName(), getDetail(), LanguageManager.getMainString("ValidErr_DataSourceUnrecognized"));
				} else if (it.item.type != 3) {
					// the field must be a list
					UserAction.appendValidationError(errorBuilder, appName, routineName, getName(), getDetail(), LanguageManager.getMainString("ValidErr_DataSourceNotDataSource"));
				}
			}
		}
		// validate startRow
		if (this.startRow < 1 || this.startRow > 80)
			UserAction.appendValidationError(errorBuilder, appName, routineName, getName(), getDetail(), LanguageManager.getMainString("ValidErr_StartRowOutOfRange"));
		// initRecord
		if (this.initRecord != 'f' && this.initRecord != 'c')
			UserAction.appendValidationError(errorBuilder, appName, routineName, getName(), getDetail(), LanguageManager.getMainString("ValidErr_InitRecOptionBad"));
		// list text formula
		if (StringUtils.isEmpty(listText)) {
			UserAction.appendValidationError(errorBuilder, appName, routineName, getName(), getDetail(), LanguageManager.getMainString("ValidErr_ListTextNotDef"));
		} else {
			// Compiling into displayFormula reports syntax errors with their position and length,
			// and stores the formula that execute evaluates for each row.
			int code = Formula.parseInternal(appDefinition, listText, null, this.displayFormula, errorPosition, errorLength);
			if (code != 0)
				UserAction.appendFormulaError(errorBuilder, appName, routineName, getName(), getDetail(), LanguageManager.getMainString("FormulaLine"), code, listText, errorPosition.count, errorLength.count);
			else {
				// A result type of 1 is required here; execute adds each row through getString().
				if (this.displayFormula.ref.getType() != 1) {
					String[] args = new String[2];
					args[0] = LanguageManager.getMainString("FormulaLine");
					args[1] = LanguageManager.getMainString("TypeString");
					UserAction.appendValidationError(errorBuilder, appName, routineName, getName(), getDetail(), StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), args));
				}
			}
		}
		// filterText 
		if (!StringUtils.isEmpty(filterText)) {
			// Compiled into filterFormula, which execute evaluates only when filterText is
			// non-empty; the result must be type 2, which execute reads through getNumber.
			int code = Formula.parseInternal(appDefinition, filterText, null, this.filterFormula, errorPosition, errorLength);
			if (code != 0)
				UserAction.appendFormulaError(errorBuilder, appName, routineName, getName(), getDetail(), LanguageManager.getMainString("FormulaFilter"), code, filterText, errorPosition.count, errorLength.count);
			else {
				if (this.filterFormula.ref.getType() != 2) {
					String[] args = new String[2];
					args[0] = LanguageManager.getMainString("FormulaFilter");
					args[1] = LanguageManager.getMainString("TypeString");
					UserAction.appendValidationError(errorBuilder, appName, routineName, getName(), getDetail(), StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), args));
				}
			}
		}
		// status char
		UserAction.validateStatusChar(appDefinition, errorBuilder, appName, routineName, getName(), getDetail(), this.statusCharacter, LanguageManager.getMainString("FormulaStatusCharacter"), this.statusFormula, true);
		// next connector
		UserAction.validateItemRef(appDefinition, errorBuilder, appName, routineName, getName(), getDetail(), getNextConnector(), LanguageManager.getMainString("NextItem_Next"), level);
		// escape connector
		UserAction.validateItemRef(appDefinition, errorBuilder, appName, routineName, getName(), getDetail(), getEscapeConnector(), LanguageManager.getMainString("NextItem_Cancel"), level);
		// no-data connector
		UserAction.validateItemRef(appDefinition, errorBuilder, appName, routineName, getName(), getDetail(), getNoDataConnector(), LanguageManager.getMainString("NextItem_NoData"), level);
		// Holds the messages from every check above, including the status character and all three
		// connectors.
		return errorBuilder.toString();
	}
}
