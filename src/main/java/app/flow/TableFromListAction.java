package app.flow;

import android.util.Log;

import app.core2.ActionType;
import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;
import session.ClientSession;
import util.RefHolder;
import util.SessionHolder;
import util.StringBox;
import util.StringBoxHolder;
import util.StringUtils;
import util.Stopwatch;

import java.util.ArrayList;
import java.util.Vector;

/**
 * This item represents a action in an application flow.
 * This action adds a record to the specified list
 * for each entry in the specified source.
 */
final public class TableFromListAction extends AppElement
{
	private String sourceId;
	private String targetId;
	private String targetStatus;
	private Pair2 nextLink;
	private Vector<String> sourceIds = new Vector<String>();
	private RefHolder statusFormula  = new RefHolder();

	public TableFromListAction(String id, String detail)
	{
		super(id, detail);
	}

	private String nextItemName()
	{
		if (nextLink == null) return "";
		return nextLink.label;
	}

	/**
	 * Copies each source string into the target table as one record, then restores the target's
	 * position. The metrics write is in the finally block, so it also runs after an early return
	 * false.
	 */
	@Override
	public boolean execute(ClientSession session, UserAction appDef)
	{
		// This one flag controls both the stopwatch and the metrics write.
		boolean isEnabled = shouldLogMetric(appDef);
		Stopwatch timer = new Stopwatch(isEnabled);
		long numRecs = 0;
		long numBytes = 0;
			
		try
		{
			// Get contents of source TableAction
			this.sourceIds = session.splitTokens(this.sourceId);

			// Make sure source list is not empty
			boolean emptySource = false;
			int elementCount = this.sourceIds.size();
			if (elementCount == 0) emptySource = true;

			// If not empty, populate receiver with values from source
			if (!emptySource)
			{
				// Load receiver
				StringBoxHolder baseBox = new StringBoxHolder();
				StringBox indexID = new StringBox();
				RecordSet dataRecordSet = RecordSet.resolvePath(session, this.targetId, baseBox, indexID);
				if (dataRecordSet == null) { // If the record set items is not open for any reason, stop appDef processing entirely
					session.showError(StringUtils.formatWithString(LanguageManager.getMainString("InvalidRecSet"), this.targetId));
					return false;
				}

				// Make sure the dataBox is a ListSouce
				if (!(baseBox.box instanceof TableAction)) {	// Only TableAction objects allowed
					session.showError(StringUtils.formatWithString(LanguageManager.getMainString("ItemNotATable"), this.targetId));
					return false;
				}

				// We don't allow compound filter conditions for the TableFromList item; bail if one is detected
				if (!StringUtils.isEmpty(indexID.text)) {
					session.showError(StringUtils.formatWithString(LanguageManager.getMainString("InvalidRecSet"), this.targetId));
					return false;
				}

				// Make sure record set is open
				if (!dataRecordSet.isOpen()) {
					session.showError(StringUtils.formatWithString(LanguageManager.getMainString("RecordSetNotOpen"), this.targetId));
					return false;
				}

				// A one-character targetStatus becomes the default status, and any other length
				// keeps a space. A value of '*' is refused.
				String statusChar = " ";	// Default status character
				if (this.targetStatus != null && this.targetStatus.length() == 1)
				{
					if (this.targetStatus.charAt(0) == '*') // Bad...hard-code '*'
					{
						session.showError(StringUtils.formatWithString(LanguageManager.getMainString("ValidErr_StatusCharAllStatus"), "FormulaTargetStatusCharacter"));
						return false;
					}
					statusChar = this.targetStatus;
				}
				
				// Get the column structure of the receiver
				FieldLayout cols;
				cols = dataRecordSet.getStructure();
		
				// Save the current record pointer and record data
				TypedValue2 col;
				long savedRec = dataRecordSet.currentRecord;
				String savedRecordData = dataRecordSet.currentData;
				
				// Determine the largest sort key value; we'll assume this is the same as the last record
				long numRecords = dataRecordSet.recordCount;
				StringBox maxKeyValue = new StringBox();
				if (numRecords > 0)
				{
					// Record positions are zero-based, so numRecords - 1 is the last record. Its
					// data is read into maxKeyValue.
					dataRecordSet.seekRecord(session, numRecords - 1L);
					dataRecordSet.readCurrent(session, maxKeyValue);
				}
				else
					maxKeyValue.text = "";				
				
				// Sort key field indexes and names (if any)
				int fieldIndicies[] = dataRecordSet.fieldIndexes;

				// One buffer is reused for every record and cleared at the top of each pass.
				StringBuffer recordData = new StringBuffer("");
				String fieldDescriptors[] = dataRecordSet.fieldNames;
				// Loop through source TableAction values, adding values to target TableAction
				for (int i = 0; i < this.sourceIds.size(); i++)
				{
					recordData.setLength(0);
					
					String value = this.sourceIds.elementAt(i);
					numBytes += value.length();
					
					// Build record and add it to the receiver
					// 1. Evaluate and extract status character (this is column zero data)
					if (this.statusFormula != null && this.statusFormula.ref != null) {
						// The formula result must be exactly one character and must not be '*'. It
						// replaces statusChar, which then carries over to later records.
						SessionHolder statusBox = new SessionHolder();
						if (this.statusFormula.ref.evaluateWithResult(session, statusBox) != 0) {
							session.showError(StringUtils.formatWithString(LanguageManager.getMainString("EvalFormulaErr"), LanguageManager.getMainString("FormulaTargetStatusCharacter")));
							return false;
						}

						if (statusBox.session.text.length() != 1) {
							session.showError(StringUtils.formatWithString(LanguageManager.getMainString("ValidErr_StatusCharBadData"), LanguageManager.getMainString("FormulaTargetStatusCharacter")));
							return false;
						}
						if (statusBox.session.text.charAt(0) == '*') { // Bad...hard-code '*'
							session.showError(StringUtils.formatWithString(LanguageManager.getMainString("ValidErr_StatusCharAllStatus"), LanguageManager.getMainString("FormulaTargetStatusCharacter")));
							return false;
						}
						
						statusChar = statusBox.session.text;
					}

					recordData.append(statusChar);
					
					// 2. Data can just be copied out of the source table data item (this is column one data)
					col = cols.fields.get(0); // Target data row should have one column that is the data width of the table
					// A record is the status character followed by the value padded with spaces to
					// dataWidth. Example: status "A", value "ab" and dataWidth 5 give "Aab   ". A
					// value longer than the first column's length stops the action.
					if (value.length() <= col.length)
						recordData.append(StringUtils.padRightSpaces(value, cols.recordLength));
					else {
						session.showError(StringUtils.formatWithString(LanguageManager.getMainString("DataTooLongForField"), col.text));
						return false;
					}
					
					// 3. Add the row the target files
					String addHim = recordData.toString();
					// Returning false here skips both writeHeader and restoring the saved record
					// position.
					if (!dataRecordSet.addRecord(session, addHim))
						return false;

					// Done with working record; check to see if I can set the isSorted flag
					if (fieldDescriptors != null && fieldDescriptors.length > 0)
					{
						// The sorted run can only grow when every earlier record was already
						// sorted, which is when recordCount equals sortedCount + 1 after the add.
						if (dataRecordSet.recordCount == (dataRecordSet.sortedCount + 1))
						{
							// A single record counts as sorted, and it becomes the key that later
							// records are compared against.
							if (dataRecordSet.recordCount != 1)
							{
								boolean allInOrder = true;
								for (int idx = 0; idx < fieldDescriptors.length; idx++)
								{
									TypedValue2 thisCol = cols.fields.get(fieldIndicies[idx]);
									int sortKeyOffset = thisCol.column;
									int sortKeyLength = thisCol.length;
									// Get the value of this record's key field
									String recKey = StringUtils.substringLength(addHim, sortKeyOffset, sortKeyLength);
									// Get the value of the record's key field
									String priorKey = StringUtils.substringLength(maxKeyValue.text, sortKeyOffset, sortKeyLength);
									
									// Each sort key is compared as a substring at its column's
									// offset and length. If any key is smaller than the prior key,
									// sortedCount stays unchanged.
									if (recKey.compareTo(priorKey) < 0) {
										allInOrder = false;
										break;
									}
								} // For each sort key field
								
								if (allInOrder) {
									dataRecordSet.sortedCount = dataRecordSet.recordCount;
									maxKeyValue.text = addHim;
								}
							}
							else
							{
								dataRecordSet.sortedCount = 1;
								maxKeyValue.text = addHim;
							}
						}
					}
					
					numRecs+=1;
				} // For each source dataItem value
				
				// Finished; restore the current record pointer to what it was upon method entry
				dataRecordSet.writeHeader(session);

				// The position is restored only if a record was current on entry; a savedRec of -1
				// means none was.
				if (savedRec > -1L) {
					dataRecordSet.seekRecord(session, savedRec);
					dataRecordSet.setRecordBuffer(session, savedRecordData);
				}
		
			} // Source list not empty

			// This line is reached both after records were added and when the source list was
			// empty.
			session.appState.status = nextItemName();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if( isEnabled ){
				long elapsed = timer.elapsedMillis();
				Log.d( "TableFromList", "Exec time is " + elapsed );
				MetricsLoggerHelper.writeAppItemMetricsRecordToFile( ActionType.TableFromList, UserAction.unquote(this.getDetail()), String.valueOf(numBytes), String.valueOf(numRecs), 
						String.valueOf( elapsed ), null);
			}
		}

		return true;
	}

	@Override
	public String getName()
	{
		return "TableFromList";
	}

	@Override
	public String getParamSummary()
	{
		return String.format("Source ID [%s];Target ID [%s];Target Status [%s];", this.sourceId, this.targetId, this.targetStatus);
	}

	/**
	 * Uses the same "key:value" skipping rules as the other actions. For "sc", "tds" and "ts", the
	 * first occurrence wins because a field that is already set is not overwritten. For "next" and
	 * "met", the last occurrence wins. The "ts" value is unquoted before it is stored.
	 */
	@Override
	public boolean parseParams(ClientSession session, ArrayList<String> params)
	{		
		for (int i = 0; i < params.size(); i++) {
			String item = params.get(i);
			int colonPos = item.indexOf(':');
			if (colonPos < 1 || colonPos == item.length() - 1)
				continue;
			String itemName = item.substring(0, colonPos).toLowerCase();
			String itemValue = item.substring(colonPos + 1);
			if (itemName.equals("sc")) // Source
			{
				if (StringUtils.isEmpty(this.sourceId))
					this.sourceId = itemValue;
			}
			else if (itemName.equals("tds")) // Target
			{
				if (StringUtils.isEmpty(this.targetId))
					this.targetId = itemValue;
			}
			else if (itemName.equals("ts")) // Status Character
			{
				if (StringUtils.isEmpty(this.targetStatus))
					this.targetStatus = UserAction.unquote(itemValue);
			}			
			else if (itemName.equals("next"))
				this.nextLink = AppElement.parseConnector(itemValue, "NextConnector");
			else if( itemName.equals("met")) //Metrics enabled
				this.metricEnabled = UserAction.parseYesNo(itemValue, true);
		}
		
		return true;
	}

	@Override
	public boolean parseMoreParams(ClientSession session, ArrayList<String> params) { return true; }
	
	@Override
	public String getValidationMessages(
			UserAction appDef,
			String flowName,
			String itemNumber,
			int level)
	{
		StringBuilder message = new StringBuilder();
		
		// Check to see that the receiver exists and is of the right type
		if (StringUtils.isEmpty(this.targetId))
			UserAction.appendValidationError(message, flowName, itemNumber, getName(), getDetail(), LanguageManager.getMainString("ValidErr_TargetDataSetNotDefined"));
		else
		{
			AppElement item = appDef.items.findById(this.targetId);
			if (item == null)
			{
				String args[] = new String[1];
				args[0] = this.targetId;
				UserAction.appendValidationError(message, flowName, itemNumber, getName(), getDetail(), StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_ItemDoesNotExist"), args));
			}
			else
			{
				if (item instanceof TableAction)
				{
					((TableAction)item).dataSet.fields.size();
				}
				else
				{
					String args[] = new String[2];
					args[0] = this.targetId;
					args[1] = "Table";
					UserAction.appendValidationError(message, flowName, itemNumber, getName(), getDetail(), StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_ItemNotOneItem"), args));
				}
			}
		}

		// Status Character Status character check
		UserAction.validateStatusChar(appDef, message, flowName, itemNumber, this.getName(), getDetail(), this.targetStatus, LanguageManager.getMainString("FormulaTargetStatusCharacter"), this.statusFormula, false);

		
		// Check to see that next items exists
		UserAction.validateItemRef(appDef, message, flowName, itemNumber, getName(), getDetail(), this.nextItemName(), LanguageManager.getMainString("NextItem_Next"), level);

		return message.toString();
	}
}
