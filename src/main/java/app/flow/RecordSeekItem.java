/*
 * Finds a record in a named record set that meets seek conditions, a status character and an
 * optional criteria formula. It then sets the session status to the label of the next connector on
 * success, or of the no-data connector otherwise. getValidationMessages parses the criteria and
 * keeps the conditions on the leading sort fields of a table source in three parallel lists.
 * execute turns those lists into a sort key for a keyed search over the sorted entries, then scans
 * sequentially from where that search stopped. execute depends on validation having run first,
 * since validation is the only code that fills the seek field lists.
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
import util.IntBox;
import util.ItemHolder;
import util.LongBox;
import util.RefHolder;
import util.SessionHolder;
import util.StringBox;
import util.StringBoxHolder;
import util.StringUtils;
import util.Stopwatch;

import java.util.ArrayList;

public final class RecordSeekItem extends AppElement {
	/**
	 * Connector whose label becomes the session status when a match is found; a null connector
	 * yields an empty label.
	 */
	private Pair2 nextConnector;
	/**
	 * Connector whose label becomes the session status when the source is closed, empty or has no
	 * match.
	 */
	private Pair2 noDataConnector;
	/**
	 * Parsed criteria formula from validation, used only to pull out per-field conditions for the
	 * seek lists.
	 */
	private RefHolder formulaRef;
	/**
	 * fieldNames, fieldTypes and fieldFormulas are parallel: entry i of each describes the same
	 * sort field, its condition code and the formula giving its target value.
	 */
	private ArrayList<String> fieldNames;
	private ArrayList<Integer> fieldTypes;
	private ArrayList<Formula> fieldFormulas;
	/**
	 * Offsets, lengths and condition codes of the seek fields, rebuilt on every execute and passed
	 * to findRecord with the key.
	 */
	private ArrayList<FieldSpec> fieldSpecs;
	private String dataSourceName;
	/**
	 * A single character is used literally; anything longer is parsed and evaluated as a formula.
	 * A '*' accepts every record status.
	 */
	private String statusCharacter;
	private String criteriaFormula;
	/**
	 * Text returned by getParamSummary; rebuilt at the start of each execute, so it describes the
	 * latest run.
	 */
	private String resultMessage;

	public RecordSeekItem(String id, String detail) {
		super(id, detail);
		formulaRef = new RefHolder();
		fieldNames = new ArrayList();
		fieldTypes = new ArrayList();
		fieldFormulas = new ArrayList();
		fieldSpecs = new ArrayList();
		resultMessage = "";
		dataSourceName = "";
		statusCharacter = "";
	}

	@Override
	public String getName() {
		return "RecordSeek";
	}

	@Override
	public String getParamSummary() {
		return resultMessage;
	}

	// Builds the sort key: a '*' status byte followed by a blank record with each seek field's value written in place.
	private boolean buildSeekKey(ClientSession session, RecordSet dataSet, ArrayList<String> fieldValues, ArrayList<FieldSpec> fieldSpecs, StringBox keyString) {
		// Out-parameters filled by lookupField with the field's type, count, start offset and
		// length in the record layout.
		IntBox fieldStart = new IntBox();
		IntBox fieldLength = new IntBox();
		IntBox fieldCount = new IntBox();
		IntBox fieldTypeBox = new IntBox();
		SessionHolder holder = new SessionHolder();
		FieldLayout layout = dataSet.getStructure();
		StringBuffer keyBuffer = new StringBuffer();
		keyBuffer.append('*');
		keyBuffer.append(StringUtils.padRight("", dataSet.structure.recordLength, ' '));
		for (int idx = 0; idx < fieldNames.size(); ++idx) {
			layout.lookupField(fieldNames.get(idx), fieldTypeBox, fieldCount, fieldStart, fieldLength);
			// A nonzero result means the target formula failed; the key is cleared so the caller
			// gets no partial key.
			if (fieldFormulas.get(idx).evaluateWithResult(session, holder) != 0) {
				session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "ExecSeekFrm"), fieldNames.get(idx)));
				keyString.text = "";
				return false;
			}
			String evaluatedValue = StringUtils.trimTrailingSpaces(holder.session.text);
			int index = fieldLength.count;
			// Trailing spaces are trimmed first, so only real characters count toward the field
			// length. A value longer than the field is rejected, not truncated.
			if (evaluatedValue.length() > index) {
				session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "SeekFldTooLOng"), fieldNames.get(idx)));
				keyString.text = "";
				return false;
			}
			// The value is padded to the field width so that equal values compare equal during the
			// scan. fieldValues.get(idx) below relies on this list being empty on entry, which
			// execute ensures by passing a new list.
			fieldValues.add(StringUtils.padRightSpaces(evaluatedValue, index));
			fieldSpecs.add(new FieldSpec(fieldStart.count, fieldLength.count, fieldTypes.get(idx).intValue()));
			int index2 = fieldStart.count;
			int index3 = fieldLength.count;
			int index4 = index2 + index3;
			// Overwrites the blank span at the field's offset. For example, a field at start 3,
			// length 4 with value "AB" replaces characters 3 to 6 with "AB  ", keeping the buffer
			// length unchanged.
			keyBuffer.delete(index2, index4);
			keyBuffer.insert(fieldStart.count, fieldValues.get(idx));

		}

		keyString.text = keyBuffer.toString();
		return true;
	}

	@Override
	public boolean execute(ClientSession session, UserAction appDef) {
		long recordNumber, lastIndex;
		char statusChar;
		StringBox fieldValueBox, pathString, recordStatusBox;
		StringBoxHolder targetNameHolder;
		RefHolder cacheFormulaRefHolder;
		LongBox currentRecordIndex;
		String fieldValue;
		String currentRecord;
		RecordSet dataSet;
		// Timing is measured only when metrics are enabled for this element; the finally block
		// logs it on every return path, including errors.
		boolean execTimeBoolean = this.shouldLogMetric(appDef);
		Stopwatch execTimerStopwatch = new Stopwatch(execTimeBoolean);
		try {
			pathString = new StringBox();
			targetNameHolder = new StringBoxHolder();
			// Set before any check so the summary shows the parameters even when the run fails
			// early.
			resultMessage =
					StringUtils.formatPlaceholders("Source Id[{0}];Record Status [{1}];NoDataFound GOTO ID [{2}];Criteria Formula [{3}];",
							dataSourceName, statusCharacter, getNoDataTarget(), criteriaFormula);
			dataSet = RecordSet.resolvePath(session, this.dataSourceName, targetNameHolder, pathString);
			if (dataSet == null) {
				session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "InvalidRecSet"), this.dataSourceName));
				return false;
			}
			// Text left in pathString means the name only partly resolved, which is treated the
			// same as an unknown record set.
			if (!StringUtils.isEmpty(pathString.text)) {
				session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "InvalidRecSet"), this.dataSourceName));
				return false;
			}
			// A closed or empty record set is not an error: flow continues to the no-data target
			// and execute returns true.
			if (!dataSet.isOpen()) {
				session.appState.status = getNoDataTarget();
				return true;
			}
			lastIndex = 0L;
			if (dataSet.recordCount == 0L) {
				session.appState.status = getNoDataTarget();
				return true;
			}
			ArrayList<String> targetFieldValues = new ArrayList();
			StringBox seekedKey = new StringBox();
			recordStatusBox = new StringBox();
			cacheFormulaRefHolder = new RefHolder();
			RefHolder formulaRefHolder = new RefHolder();
			// Replaced on each run so that specs from an earlier execution are not mixed with the
			// new key.
			this.fieldSpecs = new ArrayList();
			if (!buildSeekKey(session, dataSet, targetFieldValues, this.fieldSpecs, seekedKey)) {
				return false;
			}
			// The parsed criteria is cached per element in the session handlers under the id plus
			// "+crit". It is evaluated once here so that an evaluation failure aborts the run
			// before any record is searched.
			if (!StringUtils.isEmpty(criteriaFormula)) {
				String key = getId() + "+crit";
				if (session.appState.handlers.containsKey(key)) {
					cacheFormulaRefHolder.ref = session.appState.handlers.get(key);
				} else {
					Formula.parseReporting(session, appDef, criteriaFormula, dataSourceName, cacheFormulaRefHolder);
					session.appState.handlers.put(key, cacheFormulaRefHolder.ref);
				}
				if (cacheFormulaRefHolder.ref.evaluate(session) != 0) {
					session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaSeekCriteria")));
					return false;
				}
			}
			// A formula status is cached under the id plus "+*". Its untrimmed result must be
			// exactly one character, while the trimmed value is added to the summary.
			if (statusCharacter.length() == 1) {
				statusChar = statusCharacter.charAt(0);
			} else {
				String formulaString = getId() + "+*";
				if (session.appState.handlers.containsKey(formulaString)) {
					formulaRefHolder.ref = session.appState.handlers.get(formulaString);
				} else {
					Formula.parseReporting(session, appDef, statusCharacter, null, formulaRefHolder);
					session.appState.handlers.put(formulaString, formulaRefHolder.ref);
				}
				if (formulaRefHolder.ref.evaluate(session) != 0) {
					session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaStatusCharacter")));
					return false;
				}
				fieldValue = StringUtils.trimTrailingSpaces(formulaRefHolder.ref.getString());
				this.resultMessage = StringUtils.formatPlaceholders("{0} Criteria Formula Result [{1}];", this.resultMessage, fieldValue);
				if (formulaRefHolder.ref.getString().length() != 1) {
					session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "ValidErr_StatusCharBadData"), LanguageManager.getString(0, "FormulaStatusCharacter")));
					return false;
				}
				statusChar = formulaRefHolder.ref.getString().charAt(0);
			}
			// The current position and record buffer are saved so they can be restored when no
			// record matches.
			recordNumber = dataSet.currentRecord;
			currentRecordIndex = new LongBox();
			currentRecord = dataSet.currentData;
			fieldValueBox = new StringBox();
			// The keyed search runs only when validation found sort-field conditions; otherwise
			// lastIndex stays 0 and the whole set is scanned sequentially.
			if (fieldNames.size() > 0) {
				// findRecord returns the sort index of the first candidate, or -1 when there is
				// none; a file error stops execution with false.
				if (dataSet.findRecord(session, seekedKey.text, this.fieldSpecs, currentRecordIndex) == RecordSet.ResultCode.fileError) {
					return false;
				}
				long sortIndex = currentRecordIndex.value;
				if (sortIndex != -1L) {
					boolean matchesConditions = true;
					// Walks the sorted entries from the candidate until a seek condition fails or
					// the sorted entries run out.
					while (matchesConditions && sortIndex < dataSet.sortedCount) {
						dataSet.seekRecord(session, sortIndex);
						dataSet.readCurrent(session, recordStatusBox);
						boolean recordMatches = true;
						for (int fieldIndex = 0; fieldIndex < fieldNames.size(); ++fieldIndex) {
							dataSet.getFieldValue(session, fieldNames.get(fieldIndex), fieldValueBox);
							// Condition codes as returned by Formula.extractCondition
							if (fieldTypes.get(fieldIndex).intValue() == 6) {
								if (!fieldValueBox.text.equals(targetFieldValues.get(fieldIndex))) {
									matchesConditions = false;
								}
							} else {
								int comparisonResult = fieldValueBox.text.compareTo(targetFieldValues.get(fieldIndex));
								switch (fieldTypes.get(fieldIndex).intValue()) {
									case 8:
										if (comparisonResult >= 0) {
											matchesConditions = false;
										}
										break;
									case 9:
										if (comparisonResult <= 0) {
											matchesConditions = false;
										}
										break;
									case 10:
										if (comparisonResult > 0) {
											matchesConditions = false;
										}
										break;
									case 11:
										if (comparisonResult < 0) {
											matchesConditions = false;
										}
										break;
									default:
										break;
								}
							}
							// The first failing field ends the walk. lastIndex is moved to
							// sortedCount, so the sequential scan below covers only records beyond
							// the sorted range.
							if (matchesConditions) continue;
							lastIndex = dataSet.sortedCount;
							recordMatches = false;
							break;

						}

						// When the status is not '*', the record status's first character must
						// equal statusChar exactly.
						if ((statusChar != '*') && (recordStatusBox.text.charAt(0) != statusChar)) {
							recordMatches = false;
						}

						if (recordMatches && !StringUtils.isEmpty(criteriaFormula)) {
							if (cacheFormulaRefHolder.ref.evaluate(session) != 0) {
								session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaSeekCriteria")));
								return false;
							}
							// The criteria counts as true only when its numeric result is exactly
							// 1.0.
							if (cacheFormulaRefHolder.ref.getNumber() == 1.0d) {
								session.appState.status = getNextTarget();
								return true;
							}
							// Records progress so the sequential scan resumes after the last entry
							// checked against the criteria.
							lastIndex = sortIndex + 1L;
						}
						++sortIndex;
					}
				}
			}
			// Sequential scan from the last position reached by the keyed search
			currentRecordIndex.value = lastIndex;
			// The seek is skipped when lastIndex is already past the end, in which case the loop
			// below does not run.
			if (lastIndex < dataSet.recordCount) {
				dataSet.seekRecord(session, lastIndex);
			}
			while (currentRecordIndex.value < dataSet.recordCount) {
				boolean multipleConditionsMet = true;
				dataSet.readCurrent(session, recordStatusBox);
				// Every record must pass both the criteria formula and the status check, as in the
				// keyed walk.
				if (!StringUtils.isEmpty(criteriaFormula)) {
					if (cacheFormulaRefHolder.ref.evaluate(session) != 0) {
						session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaSeekCriteria")));
						return false;
					}
					if (cacheFormulaRefHolder.ref.getNumber() != 1.0d) {
						multipleConditionsMet = false;
					}
				}
				if ((statusChar != '*') && (recordStatusBox.text.charAt(0) != statusChar)) {
					multipleConditionsMet = false;
				}
				if (multipleConditionsMet) {
					// Re-seeks to the matched index so that record is the current one when flow
					// moves on.
					dataSet.seekRecord(session, currentRecordIndex.value);
					session.appState.status = getNextTarget();
					return true;
				}
				currentRecordIndex.value = currentRecordIndex.value + 1L;
			}
			// No match: the saved position and buffer are restored before control goes to the
			// no-data target.
			dataSet.seekRecord(session, recordNumber);
			dataSet.setRecordBuffer(session, currentRecord);
			session.appState.status = getNoDataTarget();
			return true;
		} finally {
			if (execTimeBoolean) {
				long execTime = execTimerStopwatch.elapsedMillis();
				Log.d("RecordSeek", "Exec time is " + execTime);
				MetricsLoggerHelper.writeAppItemMetricsRecordToFile(ActionType.RecordSeek, UserAction.unquote(getDetail()), null, null, String.valueOf(execTime), null);
			}
		}
	}

	/**
	 * Returns an empty string when no no-data connector was configured; validation checks the same
	 * value.
	 */
	private String getNoDataTarget() {
		if (noDataConnector == null) return "";
		else {
			return noDataConnector.label;
		}
	}

	/**
	 * Returns an empty string when no next connector was configured.
	 */
	private String getNextTarget() {
		if (nextConnector == null) return "";
		else {
			return nextConnector.label;
		}
	}

	@Override
	public boolean parseParams(ClientSession session, ArrayList<String> taskParamStrings) {
		// Each parameter has the form key:value. For example, "DS:Orders" gives key "ds" and value
		// "Orders". Entries are skipped when the colon is missing, first or last, unknown keys are
		// ignored, and a repeated key overwrites the earlier value.
		for (int index = 0; index < taskParamStrings.size(); ++index) {
			String s = taskParamStrings.get(index);
			int idx = s.indexOf(':');
			if (idx <= 0 || idx == s.length() - 1) continue;
			String key = s.substring(0, idx).toLowerCase();
			String value = s.substring(idx + 1);
			if (key.equals("ds")) dataSourceName = value;
			else if (key.equals("st")) statusCharacter = UserAction.unquote(value);
			else if (key.equals("next")) nextConnector = AppElement.parseConnector(value, "NextConnector");
			else if (key.equals("nodnext")) noDataConnector = AppElement.parseConnector(value, "NoDataConnector");
			else if (key.equals("crit")) criteriaFormula = UserAction.unquote(value);
			else if (key.equals("met")) metricEnabled = UserAction.parseYesNo(value, true);

		}

		// An empty status character defaults to '*', which accepts any record status.
		if (StringUtils.isEmpty(statusCharacter)) {
			statusCharacter = String.valueOf('*');
		}
		return true;
	}

	@Override
	public boolean parseMoreParams(ClientSession session, ArrayList<String> byNameStrings) {
		// Extra by-name parameters are accepted and ignored.
		return true;
	}

	@Override
	public String getValidationMessages(UserAction appDefinition, String elementNRClassID, String elementGUID, int level) {
		IntBox parseErrorStart, parseErrorLength;
		RefHolder fieldCondRefHolder;
		int errorPos, parseResult, fieldCondition;
		AppElement sourceItem;
		ArrayList<String> sortFieldNames;
		String errorMessages, eachSortField;
		StringBuilder errorMessagesStringBuilder;
		TableAction actionLookupTable;
		ItemHolder fieldHolder;
		String[] typeNames;
		errorMessagesStringBuilder = new StringBuilder();
		parseErrorStart = new IntBox();
		parseErrorLength = new IntBox();
		fieldCondRefHolder = new RefHolder();
		sortFieldNames = new ArrayList();

		if (StringUtils.isEmpty(dataSourceName)) {
			UserAction.appendValidationError(errorMessagesStringBuilder, elementNRClassID, elementGUID, getName(), getDetail(), LanguageManager.getMainString("ValidErr_DataSourceNotDefined"));
		} else {
			// The data source may be written as item.field; the text before the first '.' names
			// the item to look up.
			errorPos = dataSourceName.indexOf('.');
			String sourceName = errorPos == -1 ? dataSourceName : dataSourceName.substring(0, errorPos);
			FieldLayout layout = null;
			sourceItem = appDefinition.items.findById(sourceName);

			if (sourceItem == null) {
				UserAction.appendValidationError(errorMessagesStringBuilder, elementNRClassID, elementGUID, getName(), getDetail(), LanguageManager.getMainString("ValidErr_DataSourceUnrecognized"));
			} else if (sourceItem instanceof DownloadItem) {
				layout = ((DownloadItem) sourceItem).dataSet;
			} else if (sourceItem instanceof QuerySource) {
				layout = ((QuerySource) sourceItem).dataSet;
			} else if (sourceItem instanceof TableAction) {
				actionLookupTable = (TableAction) sourceItem;
				layout = actionLookupTable.dataSet;
				if (actionLookupTable.sortFields != null && actionLookupTable.sortFields.length > 0) {
					for (int sf = 0; sf < actionLookupTable.sortFields.length; ++sf) {
						sortFieldNames.add(actionLookupTable.sortFields[sf]);
					}
				}
			} else {
				UserAction.appendValidationError(errorMessagesStringBuilder, elementNRClassID, elementGUID, getName(), getDetail(), LanguageManager.getMainString("ValidErr_DataSourceNotDataSource"));
			}

			// With a field part, the remainder must name a field of type 3 in the source layout.
			if (layout != null && errorPos > -1) {
				fieldHolder = new ItemHolder();
				if (!layout.resolveField(dataSourceName.substring(errorPos + 1), fieldHolder)) {
					UserAction.appendValidationError(errorMessagesStringBuilder, elementNRClassID, elementGUID, getName(), getDetail(), LanguageManager.getMainString("ValidErr_DataSourceUnrecognized"));
				} else if (fieldHolder.item.type != 3) {
					UserAction.appendValidationError(errorMessagesStringBuilder, elementNRClassID, elementGUID, getName(), getDetail(), LanguageManager.getMainString("ValidErr_DataSourceNotDataSource"));

				}
			}
		}
		// The seek lists are rebuilt on every validation, so execute uses the result of the most
		// recent validation.
		fieldNames.clear();
		fieldTypes.clear();
		fieldFormulas.clear();
		if (!StringUtils.isEmpty(criteriaFormula)) {
			parseResult = Formula.parseInternal(appDefinition, criteriaFormula, null, formulaRef, parseErrorStart, parseErrorLength);
			if (parseResult != 0) {
				UserAction.appendFormulaError(errorMessagesStringBuilder, elementNRClassID, elementGUID, getName(), getDetail(), LanguageManager.getMainString("FormulaSeekCriteria"), parseResult, criteriaFormula, parseErrorStart.count, parseErrorLength.count);
			} else if (formulaRef.ref.getType() != 2) {
				typeNames = new String[]{LanguageManager.getMainString("FormulaSeekCriteria"), LanguageManager.getMainString("TypeNumber")};
				UserAction.appendValidationError(errorMessagesStringBuilder, elementNRClassID, elementGUID, getName(), getDetail(), StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), typeNames));
			} else if (sortFieldNames.size() > 0) {
				// Collect leading sort fields whose conditions can drive a keyed seek
				for (int sortIndex = 0; sortIndex < sortFieldNames.size(); ++sortIndex) {
					eachSortField = sortFieldNames.get(sortIndex);
					fieldCondition = formulaRef.ref.extractCondition(dataSourceName + String.valueOf('.') + eachSortField, fieldCondRefHolder);
					// Stops at the first sort field whose condition is absent (0) or code 7, or
					// whose condition expression refers to the data source itself. Only a leading
					// run of the sort order is kept: with sort fields A, B, C and conditions on A
					// and C, only A is used.
					if (fieldCondition == 0 || fieldCondition == 7 || Formula.containsName(fieldCondRefHolder.ref.toString(), dataSourceName)) {
						break;
					}
					fieldNames.add(eachSortField);
					fieldTypes.add(new Integer(fieldCondition));
					fieldFormulas.add(fieldCondRefHolder.ref);
				}
			}
		}
		// Validates the status character and checks that both connector targets refer to items in
		// the definition.
		UserAction.validateStatusCharNoResult(appDefinition, errorMessagesStringBuilder, elementNRClassID, elementGUID, getName(), getDetail(), statusCharacter, LanguageManager.getMainString("FormulaStatusCharacter"), true);
		UserAction.validateItemRef(appDefinition, errorMessagesStringBuilder, elementNRClassID, elementGUID, getName(), getDetail(), getNextTarget(), LanguageManager.getMainString("NextItem_Next"), level);
		UserAction.validateItemRef(appDefinition, errorMessagesStringBuilder, elementNRClassID, elementGUID, getName(), getDetail(), getNoDataTarget(), LanguageManager.getMainString("NextItem_NoData"), level);


		errorMessages = errorMessagesStringBuilder.toString();
		return errorMessages;
	}

}
