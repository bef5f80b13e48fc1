/*
 * Runs one download step of an app flow: it fills a record set either by querying the local
 * database (when a table name or criteria parameter is given) or by requesting the data from the
 * server, then sets the session status to the label of the next, no-data or error connector.
 * parseParams stores the item's settings in fields, and getValidationMessages parses the
 * substitution formulas into the substitutions list that execute later evaluates, so validation
 * has to run before execution. execute resolves the status character and substitution values, then
 * hands off to runSqlQuery or runRemoteQuery. Both record in shared boxes the byte size and record
 * count that execute writes to the metrics log. A method returns true when the flow continues with
 * a status already chosen, and false after it has reported an error.
 */
package app.flow;

import android.util.Log;

import app.core2.ActionType;
import flow.UserAction;
import app.definition.Pair2;
import app.cache.SessionTracer.TraceCategory;
import app.cache.TableSchema;
import app.license.ResultCode;
import app.license.StatusMessages;
import app.client.ConfigSource;
import app.language.LanguageManager;
import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;
import formula.Formula;
import session.AppState;
import session.ClientSession;
import session.ErrorCode;
import util.IntBox;
import util.LongBox;
import util.RefHolder;
import util.ServiceRegistry;
import util.SessionHolder;
import util.Stopwatch;
import util.StringBox;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

// =================================================================================================================
public final class DownloadItem extends AppElement
// =================================================================================================================
{
	// Parameter
	private boolean needsRecordSet;
	/**
	 * Record layout whose field names build the SELECT list and whose field lengths give each
	 * column's fixed width in a stored record; parseParams falls back to new FieldLayout(1) when
	 * no "fld" parameter is given.
	 */
	public FieldLayout dataSet = null;
	/**
	 * Name of the session attribute that receives the number of records loaded; an empty name
	 * means no count is stored.
	 */
	private String recordSetVar = "";
	private String tableName = "";
	/**
	 * Set by "cr"; giving it, or a table name, switches the item to the local SQL path.
	 */
	private String whereClause = "";
	/**
	 * Substitution formula texts in parameter order; substitutions holds their parsed forms at the
	 * same indexes.
	 */
	private ArrayList<String> formulas = new ArrayList<String>();
	private ArrayList<Formula> substitutions = new ArrayList<Formula>();
	private String sortFields = "";
	/**
	 * Either a single status character used as is, or a formula whose result must be exactly one
	 * character other than '*'.
	 */
	private String statusChar = "0";
	/**
	 * When true, a secure user is not asked for an electronic signature before the download.
	 */
	private boolean anonymous = false;
	// Connectors
	private Pair2 errorConnector;
	/**
	 * Connector followed when nothing was downloaded; its label becomes the session status.
	 */
	private Pair2 noDataConnector;
	private Pair2 nextConnector;
	// Debugging aids
	private RefHolder statusFormulaEval = new RefHolder();
	/**
	 * Rebuilt on every execute with the connector names, the status character and each
	 * substitution formula and value, and returned by getParamSummary.
	 */
	private StringBuilder debugLog = new StringBuilder();
	/**
	 * Controls whether a server error reply is also shown in an error dialog headed with the item
	 * name.
	 */
	private boolean showErrorHeader;

	// =================================================================================================================
	public DownloadItem(String id, String detail)
	// =================================================================================================================
	{
		super(id, detail);
	}

	// =================================================================================================================
	private ArrayList<TypedValue2> getFieldList()
	// =================================================================================================================
	{
		// Returns null only when no layout is set; parseParams always sets a default layout, so
		// callers after parsing get a list.
		if (dataSet==null) {return null;}
		return dataSet.fields;
	}

	// =================================================================================================================
	private String getNextName()
	// =================================================================================================================
	{
		// An unset connector yields an empty label, which is also what gets stored as the session
		// status.
		if (nextConnector==null) {return "";}
		return nextConnector.label;
	}

	// =================================================================================================================
	private String getNoDataName()
	// =================================================================================================================
	{
		if (noDataConnector==null) {return "";}
		return noDataConnector.label;
	}

	// =================================================================================================================
	private String getErrorName()
	// =================================================================================================================
	{
		if (errorConnector==null) {return "";}
		return errorConnector.label;
	}

	// =================================================================================================================
	@Override
	public boolean execute(ClientSession s, UserAction appDef)
	// =================================================================================================================
	{
		// Metrics collection code
		boolean gatherMetrics = shouldLogMetric(appDef);
		// The stopwatch, size box and count box are created before the try so the finally block
		// can still log metrics after any early return.
		Stopwatch stopwatch = new Stopwatch(gatherMetrics);
		LongBox metricFileSize = new LongBox();
		IntBox metricRecCount = new IntBox();

		try
		{
			ServiceRegistry.logger.logError(3, "Download--------------------------------------------------------- ", null);

			debugLog = new StringBuilder();
			// Written before any check so getParamSummary shows the connectors even when the
			// download stops early.
			debugLog.append(String.format("OnErrorGoToID [%s];OnNoDataGoToID [%s];DeviceStatus Character [%s];", getErrorName(), getNoDataName(), statusChar));

			// if we can't connect to the internet just return with an error
			if (!s.deviceHandler.isEnabled() && !needsRecordSet)
			{
				// A missing connection is not an execution failure: the flow goes on along the
				// error connector.
				s.appState.status = getErrorName();
				return true;
			}
			// Get the record set to save or create it
			Object recordSetObj = s.appState.attributes.get(getId());
			if (recordSetObj == null)
			{
				//cantGetRecSet=Cannot get record set {0} index {1}
				String[] Params = {getName(), getId()};
				s.reportError(StringUtils.formatPlaceholders(LanguageManager.getString(0, "CantGetRecSet"), Params));
				return false;
			}
			RecordSet recSet = (RecordSet) recordSetObj;
			// An open record set is cleared before reuse, and if clearing fails the item stops
			// with false.
			if (recSet.isOpen() && !recSet.emptyRecordSet(s))
			{
				return false;
			}
			
			// A secure, non-anonymous user must confirm with an electronic signature; cancelling
			// sends the flow to the error connector with an authentication error.
			if (!anonymous && s.isCurrentUserSecure() && !s.requestElectronicSignature())
			{
				s.appState.setError(ErrorCode.AuthenticationFailed,LanguageManager.getMainString("AuthenticationCanceledError"));
				s.appState.status = getErrorName();
				return true;
			}
			
			// Progress runs from 0 to 95 while records are imported; the query methods set it to
			// 100 when they finish.
			ServiceRegistry.applicationLoader.setCommRunning(false);
			ServiceRegistry.applicationLoader.setProgressRange(0,95);
			ServiceRegistry.applicationLoader.setProgress(0);
			ServiceRegistry.applicationLoader.show();
			// One holder is reused for every formula evaluation, so each result text has to be
			// copied out before the next evaluation overwrites it.
			SessionHolder result = new SessionHolder();

			// Process the list of formula substitutions
			String[] substitutionValues = new String[formulas.size()];
			// Stays null unless SQL tracing is active, so the substitution strings are only kept
			// when they will be printed with the SQL command.
			String[] sqlLines = null;					// Used if we are tracing local SQL 
			
			char statusNumeric;
			
			// For example, "0" is used directly as the status, while a longer text such as a
			// formula is evaluated and must yield exactly one character.
			if(statusChar.length() == 1)
			{   
			    statusNumeric = statusChar.charAt(0);
			}
			else
			{   
			    // The status character is a formula and we must evaluation it
			    if (statusFormulaEval.ref.evaluateWithResult(s, result) != 0)
			    {
			        //EvalFormulaErr={0} formula not valid
			        s.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaStatusCharacter")));
			            
			        return false;
			    }
			    if ( result.session.text.length() != 1)
			    {
			        // This is not a single character.
			        //ValidErr_StatusCharBadData={0} result not a single character
			        s.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "ValidErr_StatusCharBadData"), LanguageManager.getString(0, "FormulaStatusCharacter")));
			        return false;
			    }
				
				// The character "*" is not supported for downloads
				if ((result.session.text.charAt(0)) == '*')
				{
					//ValidErr_StatusCharAllStatus={0} result is *, does not indicate a status
					s.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "ValidErr_StatusCharAllStatus"), LanguageManager.getString(0, "FormulaStatusCharacter")));
			        return false;
				}
				  
			    statusNumeric = result.session.text.charAt(0);
			}

			// if the local sql tracing is on create the array to save the lines for tracing
			if (s.logger.isCategoryActive(TraceCategory.SQL))
			{
				sqlLines = new String[formulas.size()];
			}
				
			// Each substitution index i evaluates substitutions.get(i), which assumes
			// getValidationMessages has built one parsed formula for every entry in formulas.
			for (int i = 0; i < formulas.size(); i++)
			{
				if (substitutions.get(i).evaluateWithResult(s, result) != 0)
				{
					// specific formula error
					// EvalFormulaErrSpec={0} {1} formula not valid
					String[] Params = {LanguageManager.getString(0, "FormulaSubstitution"), String.valueOf(i)};
					s.reportError(StringUtils.formatPlaceholders(LanguageManager.getString(0, "EvalFormulaErrSpec"), Params));
					return false;
				}
				
				// add the replacement formula and resultant text to a log for debugging help.
				String substitutionDebugStr = String.format(" Replacement Formula [%s];Replacement Value [%s];", formulas.get(i), result.session.text);
				
				debugLog.append(substitutionDebugStr);
				
				if (sqlLines != null)
				{
					sqlLines[i] = substitutionDebugStr;
				}

				// The values keep the formula order and are passed to the query as its parameters,
				// in the same order as the '@' markers counted during validation.
				substitutionValues[i] = result.session.text;
			}

			// needsRecordSet is set by the "tn" or "cr" parameter, choosing the local database
			// over a server request.
			if (needsRecordSet)
			{
				if (!runSqlQuery(s, sqlLines, statusNumeric, substitutionValues, recSet, metricFileSize, metricRecCount))
				{
					return false;
				}
			}
			else
			{
				if (!runRemoteQuery(s, appDef, statusNumeric, substitutionValues, recSet, metricFileSize, metricRecCount))
				{
					return false;
				}
			}
			return true;
		}
		finally
		{
			// Runs on every exit path, including errors, so the progress display is always hidden.
			ServiceRegistry.applicationLoader.hideProgress();
            // Add the time spent in this item to the device's metrics log
           if (gatherMetrics)
           {
               long execTime = stopwatch.elapsedMillis();
               Log.d("Download","Exec time is "+execTime);
               // The size and count come from whatever the query method stored in the boxes; paths
               // that stop before a query log the boxes' untouched values.
               MetricsLoggerHelper.writeAppItemMetricsRecordToFile(ActionType.Download, UserAction.unquote(getId()), String.valueOf(metricFileSize.value), String.valueOf(metricRecCount.count), String.valueOf(execTime), null);
           }
			
		}
	}

	// =================================================================================================================
	private boolean runRemoteQuery(ClientSession s, UserAction appDef, char statusCh, String[] paramString, RecordSet recSet, LongBox recSetSize, IntBox recordCount)
	// =================================================================================================================
	{
		ResultCode sndBuffStatus;
		// Only the connection-failure and socket-error branches go around the loop again; every
		// other reply ends the method with a return.
		boolean bResend = true;

		String equivalentId = getQualifiedId(s, appDef);
		
		while (bResend)
		{
			ArrayList<String> items = new ArrayList<String>();
			StringBox retval = new StringBox();
			// A fresh identifier is generated for each attempt, so a retry is sent as a new
			// request.
			String paramSummary = ServiceRegistry.logger.newGuid("N");
			
			// The reply text comes back in retval and any server messages in items.
			sndBuffStatus = s.commClient.requestFullDataUpdate(s.dbConnection, s.serverUrl, s.deviceId, s.sessionKey, equivalentId, paramSummary, paramString, retval, items);
			
			ServiceRegistry.applicationLoader.show();
			
			if (sndBuffStatus != ResultCode.OK)
			{
			    s.logger.traceFormatted(TraceCategory.Comm,"Download Execute(): Download %s:%s message status: %s",s.appState.defaultText, getId(), StatusMessages.getStatusDetail(sndBuffStatus));
			}
		
			double replyRecordCount = 0.0;
			String recordsToImport = "";
			switch (sndBuffStatus)
			{
				case OK:
					{
						// An empty reply means the server sent no data; the messages are kept as
						// the error text and the flow follows the no-data connector.
						if (retval.text.length() == 0)
						{
							s.appState.progressValue = 0.0;						// Actual count is unknown now
							String errorMessage = joinLines(items);			// Just in case we have data to report
							s.appState.errorMessage = errorMessage;
							
							s.appState.status = getNoDataName();
							ServiceRegistry.applicationLoader.hideProgress();
							return true;
						}
						else
						{
							// The reply is a record count, optionally followed by the character
							// with code 1 and then the record data, e.g. "3" + (char)1 + data
							// gives a count of 3 and the data after the separator.
							int separatorPos = retval.text.indexOf((char)1);
							try
							{
								if (separatorPos == -1)
								{
									replyRecordCount = Double.parseDouble(retval.text);
								}
								else
								{
									replyRecordCount = Double.parseDouble(retval.text.substring(0, separatorPos));
									recordsToImport = retval.text.substring(separatorPos+1);
								}
								
								// Store the value for metrics collection
								recordCount.count =  (int) replyRecordCount;
								// The metric size is the whole reply length, count and separator
								// included.
								recSetSize.value = retval.text.length();
							}
							catch (Exception e)
							{
								// A reply whose leading part is not a number cannot be imported,
								// so the item fails with false.
								s.reportError(LanguageManager.getMainString("NoRecCountInData"));
								ServiceRegistry.applicationLoader.hideProgress();
								return false;
							}
						}

						// A count of zero follows the no-data connector like an empty reply, but
						// also records an unknown-error status with the messages.
						if (replyRecordCount == 0.0)
						{
							String errorMessage = joinLines(items);
							s.appState.setError(ErrorCode.UnknownError, errorMessage);
							s.appState.status = getNoDataName();
							ServiceRegistry.applicationLoader.hideProgress();
							return true;
						}
						else
						{
							// Append the records to the recordset specified
							if (s.deviceHandler.getMemFileOpt().equals("FILE"))
							{
								recSet.openFile(s, RecordSet.StorageMode.file);
							}
							else if (s.deviceHandler.getMemFileOpt().equals("MEM"))
							{
								recSet.openFile(s, RecordSet.StorageMode.memory);
							}
							else
							{
								if (recordsToImport.length() > 32768L)
								{
									recSet.openFile(s, RecordSet.StorageMode.file);
								}
								else
								{
									recSet.openFile(s, RecordSet.StorageMode.memory);
								}
							}
							
							// Cleared after opening so the import never appends to records left
							// from an earlier run.
							recSet.emptyRecordSet(s);

							if (!saveRecords(s, recSet, statusCh, replyRecordCount, recordsToImport))
							{
								ServiceRegistry.applicationLoader.hideProgress();
								return false;
							}

							// The count stored for the flow is the server's count, not the number
							// of records actually added.
							storeRecordCount(s, (long) replyRecordCount);
						}

						// The final route depends on what the record set holds after saving, not
						// on the reply count.
						if (recSet.recordCount == 0)
						{
							s.appState.status = getNoDataName();
						}
						else
						{
							s.appState.status = getNextName();
						}
						ServiceRegistry.applicationLoader.setProgress(100);
						ServiceRegistry.applicationLoader.hideProgress();
						return true;
					}
				case CannotConnect:
				case CommTimeOut:
					{
						// On a connection failure or timeout the user decides: declining follows
						// the error connector, accepting sends the request again.
						boolean retryDlg = s.confirmRetry(StringUtils.formatWithString(LanguageManager.getMainString("CommFailed_Retry"), getName()));
						if (!retryDlg)
						{
							ServiceRegistry.applicationLoader.hideProgress();
							s.appState.status = getErrorName();
							return true;
						}
						bResend = retryDlg;
					}
					break;
				// A socket error leaves bResend true, so the request is sent again without asking
				// the user.
				case SocketError:
					break;
				case ErrorReply:
					{
						String errorMessage = joinLines(items);
						s.appState.errorMessage = errorMessage;
						if (showErrorHeader)
						{
							s.showError(errorMessage, StringUtils.formatWithString(LanguageManager.getMainString("ItemErrorHeader"), getName()));
						}
						// The first server message becomes the session error text; with no
						// messages the text is empty.
						s.appState.setError(ErrorCode.ServerError, items.size()>0 ? items.get(0) : "");
						s.appState.status = getErrorName();
						ServiceRegistry.applicationLoader.hideProgress();
						return true;
					}
				default:
					{
						// Any other result code is reported as an unexpected error and ends the
						// item with false.
						s.reportError(StringUtils.formatWithString(LanguageManager.getMainString("UnanticipatedError"), StatusMessages.getMessage(sndBuffStatus)));
						ServiceRegistry.applicationLoader.hideProgress();
						return false;
					}
			}
		}
		return true; 
	}

	// =================================================================================================================
	private boolean runSqlQuery(ClientSession s, String[] traceStatements, char statusCh, String[] paramString, RecordSet recSet, LongBox recSetSize, IntBox recordCount )
	// =================================================================================================================
	{
		StringBuilder sqlSelect = new StringBuilder();
		
		// Record count and size will be used for metrics collection
		recordCount.count = 0;
		recSetSize.value = 0;
		
		// Set up the SELECT statement
		sqlSelect.append("SELECT ");
		ArrayList<String> sFlds = new ArrayList<String>();
		String[] sortFieldList = StringUtils.split(sortFields, ',');
		// With no layout fields the query selects every column.
		if (dataSet.fields.size() > 0)
		{
			int fld = 0;
			for (TypedValue2 curField : dataSet.fields)
			{
				fld++;
				if (fld > 1)
				{
					sqlSelect.append(", ");
				}
				sqlSelect.append(curField.text);
				// If this field is a sort field, add it to the list for SQL
				for (int i = 0; i < sortFieldList.length;i++)
				{
					// The comparison ignores case, so sort field "name" matches layout field
					// "NAME".
					if (sortFieldList[i].toUpperCase(Locale.US).equals(curField.text.toUpperCase(Locale.US)))
					{
						sFlds.add(curField.text);
					}
				}
			}
		}
		else
		{
			sqlSelect.append("* ");
		}

		sqlSelect.append(" FROM ");
		sqlSelect.append(tableName);

		if (!StringUtils.isEmpty(whereClause))
		{
			sqlSelect.append(" WHERE ");
			sqlSelect.append(whereClause);
		}

		if (!StringUtils.isEmpty(sortFields))
		{
			sqlSelect.append(" ORDER BY ");
			// parseParams already turns ';' into ',' in sortFields, so this replace only matters
			// if the field was set some other way.
			sqlSelect.append(sortFields.replace(';', ','));
		}

		if (s.logger.isCategoryActive(TraceCategory.SQL))
		{
			s.logger.traceFormatted(TraceCategory.SQL, "Local SQL command: %s", sqlSelect.toString());
			if (traceStatements != null)
			{
				for (int i = 0; i < traceStatements.length; i++)
				{
					s.logger.trace(TraceCategory.SQL, traceStatements[i]);
				}
			}
		}

		ConfigSource dataSource = null;
		ConfigSource bSchema = null;
		try
		{
			// Get the records from the SQL database
			StringBox sqlError = new StringBox();
			
			// The substitution values go to the query as parameters; on success the first returned
			// source holds the rows and the second holds the table schema.
			ConfigSource[] sources = ServiceRegistry.localDbManager.queryDocuments(s.dbConnection, sqlSelect.toString(), paramString, sqlError, tableName);
			if (sources != null)
			{
				dataSource = sources[0];
				bSchema = sources[1];
			}

			if (dataSource == null)
			{
				// Line breaks become a space and '-', keeping the error text to one line for the
				// status and the trace.
				sqlError.text = sqlError.text.replace('\r', ' ').replace('\n', '-');

				s.appState.setError(ErrorCode.DataSetExecutionError, sqlError.text);
				s.appState.status = getErrorName();
				s.logger.traceFormatted(TraceCategory.SQL, "SQL command error: %s", sqlError.toString());
				ServiceRegistry.localDbManager.isReady();
				// A failed query is routed along the error connector instead of returning false,
				// so the flow keeps running.
				return true;
			}
			if(dataSource.getRowCount() == 0)
			{
				// Store the record count here if we have no data, otherwise the count
				// from a previous use of this item would remain.
				storeRecordCount(s, 0);
				s.logger.trace(TraceCategory.SQL, "Rows returned: 0");
				s.appState.status = getNoDataName();
				ServiceRegistry.localDbManager.isReady();
				return true;
			}
			else
			{
				s.logger.traceFormatted(TraceCategory.SQL, "Rows returned: %d", dataSource.getRowCount());
				recordCount.count = dataSource.getRowCount();
			}

			// Append the records to the recordset specified
			String mode = s.deviceHandler.getMemFileOpt();
			// The device option can force file or memory storage; otherwise more than 32768 rows
			// go to a file. The remote path compares character length, while this one compares row
			// count.
			if (mode.equals("FILE"))
			{
				recSet.openFile(s,RecordSet.StorageMode.file);
			}
			else if(mode.equals("MEM"))
			{
				recSet.openFile(s,RecordSet.StorageMode.memory);
			}
			else if(dataSource.getRowCount() > 32768L)
			{
				recSet.openFile(s,RecordSet.StorageMode.file);
			}
			else
			{
				recSet.openFile(s,RecordSet.StorageMode.memory);
			}
			recSet.emptyRecordSet(s);

			/*
			 * Column information required for formatting the data, especially for importing into records
			 */
			int count = dataSource.getColumnCount();
			int[] cWidth = new int[count];
			TableSchema.ColumnType[] columnTypesAsEnum = new TableSchema.ColumnType[count];
			HashMap<String, TableSchema.ColumnType> columnTypeMap = null;
			
			// Column types come from the session's table schemas when any exist; only when there
			// are none is the schema statement from the query parsed.
			TableSchema[] schemas = s.loginFlow.getListeners(s.dbConnection);
			
			if(schemas != null && schemas.length != 0)
			{
				// Search the schemas found for the one that matches the tabel hit by tne query.
				// If there is a match load the meta data into the type maps found above
				for(int i = 0; i < schemas.length; i++)
				{
					TableSchema schema = schemas[i];
					// If schemas exist but none has this exact table name, the type map stays null
					// and every column is read as text.
					if(schema.getName().equals(tableName))
					{
						columnTypeMap = new HashMap<String, TableSchema.ColumnType>();
						TableSchema.ColumnDef[] columns = schema.getColumns();
						for(int j = 0; j < columns.length; j++)
						{
							columnTypeMap.put(columns[j].getName(), columns[j].getType());
						}
						break;
					}
				}
			}
			else if (bSchema != null)
			{
				// The schema text is read as a create statement: the part after the first
				// character with code 40 is split on commas, and each definition gives a column
				// name followed by its type.
				bSchema.moveToFirst();
				
				String cTypeStr = bSchema.findString(0);

				bSchema.close();
				// Parse the table definition part of the table schema create statement
				String cols = cTypeStr.substring(cTypeStr.indexOf((char)40) + 1);
				columnTypeMap = new HashMap<String, TableSchema.ColumnType>();

				// Split out individual column definitions
				String[] columnParts = StringUtils.split(cols, ',');
				for (int i=0; i < columnParts.length; i++)
				{
					// Split out the column name and type
					String[] nameAndType = StringUtils.split(columnParts[i].trim(), ' ');
					// A definition without a type word is skipped, so that column has no entry in
					// the map.
					if (nameAndType.length > 1)
					{
						columnTypeMap.put(nameAndType[0], TableSchema.ColumnType.fromName(nameAndType[1]));
					}
				}
			}
			else
			{
				// If we have no schema available, make a note
				columnTypeMap = null;
			}

			// Load the column widths and data types into the arrays
			// This is most efficient if done once and cached
			for (int c = 0; c < count; c++)
			{
				// Result columns beyond the layout's fields keep width 0 and no type, so they add
				// nothing to the rebuilt record.
				if (c >= dataSet.fields.size())
				{
					break;
				}
				TypedValue2 curField = dataSet.fields.get(c);
				cWidth[c] = curField.length;
				// Without a schema the type map is null and the column is read as text.
				if(columnTypeMap == null)
				{
					columnTypesAsEnum[c] = TableSchema.ColumnType.VarChar;
				}
				else if(columnTypeMap.containsKey(curField.text))
				{
					columnTypesAsEnum[c] = columnTypeMap.get(curField.text);		// Cache the column type
				}
			}
			dataSource.moveToFirst();
			
			// Starts at 1 for the status character in front of each record, e.g. field widths 4
			// and 2 give a record length of 7.
			int recLen = 1;
			// find the length of the record.
			for (int i = 0; i<count; i++)
			{
				recLen += cWidth[i];
			}

			int rowCount = dataSource.getRowCount();
			// The metric size is an estimate from the fixed record length times the row count, not
			// from the actual data.
			recSetSize.value = recLen * rowCount;
			for (int recRow = 0; recRow<rowCount; recRow++)
			{
				dataSource.moveToPosition(recRow);
				StringBuilder rebuiltRec = new StringBuilder(recLen);

				// Add the already determined status character to the start of the record
				rebuiltRec.append(statusCh);

				// for each record in the line
				for (int fldRow = 0; fldRow<count; fldRow++)
				{
					// Add each column in the record to the record
					TableSchema.ColumnType cType = columnTypesAsEnum[fldRow];
					String fVal = null;
					// Date-time values are read as strings like text columns, so their format is
					// whatever the database returns.
					if (cType == TableSchema.ColumnType.Char || cType == TableSchema.ColumnType.VarChar || cType == TableSchema.ColumnType.DateTime)
					{
						fVal = dataSource.findString( fldRow);
					}
					else if (cType == TableSchema.ColumnType.Integer)
					{
						Integer fValInt =  dataSource.findInteger(fldRow);
						if(fValInt != null)
						{
							fVal = String.valueOf(fValInt);
						}
					}
					else if (cType == TableSchema.ColumnType.Bit)
					{
						Boolean fValBool = dataSource.findBoolean(fldRow);
						if(fValBool != null)
						{
							if (fValBool.booleanValue())
							{
								fVal = "1";
							}
							else
							{
								fVal = "0";
							}
						}
					}
					else if(cType == TableSchema.ColumnType.Decimal)
					{
						Double fValDouble = dataSource.findDouble(fldRow);
						if (fValDouble != null)
						{
							// Whole decimals lose the fraction, e.g. 5.0 is stored as "5" while
							// 5.5 stays "5.5".
							if ( ((int)fValDouble.doubleValue()) == fValDouble.doubleValue())
							{
								fVal = String.valueOf((int)fValDouble.doubleValue());
							}
							else
							{
								fVal = String.valueOf(fValDouble.doubleValue());
							}
						}
					}

					// A null or empty value becomes a run of blanks as wide as the field, so every
					// record keeps the same length.
					if (StringUtils.isEmpty(fVal))
					{
						for (int i =0; i < cWidth[fldRow]; i++)
						{
							rebuiltRec.append((char)32);
						}	
					}
					else
					{
						try
						{
							// Values are left-aligned: with width 4, "AB" becomes "AB" followed by
							// two blanks, and "12345" is cut to "1234".
							if (fVal.length() <= cWidth[fldRow])
							{
								// pad the value to the width required
								char[] fValChars = new char[cWidth[fldRow] - fVal.length()];
								Arrays.fill(fValChars, (char)32);
								rebuiltRec.append(fVal);
								rebuiltRec.append(fValChars);
							}
							else
							{
								// truncate the value to the width required
								String truncat =fVal.substring(0, cWidth[fldRow]);
								rebuiltRec.append(truncat);
							}
						}
						catch(Exception e)
						{
							
						}
						
					}
				}

				// A record that cannot be added ends the import with the error connector and
				// false, leaving the rows added so far in the record set.
				if (!recSet.addRecord(s, rebuiltRec.toString()))
				{
					s.reportError(LanguageManager.getString(0, "CouldNotAddRec"));
					s.appState.status = getErrorName();
					return false;
				}

				// Show the progress of the import
				ServiceRegistry.applicationLoader.setProgress((int)(((double)recRow/rowCount*100)));
			}
			// Set to null after closing so the finally block does not close it a second time.
			dataSource.close();							// Release the data source
			dataSource = null;

			// The stored count is what the record set now holds, which matches the rows added
			// since the set was cleared.
			storeRecordCount(s, recSet.recordCount);

			if (recSet.recordCount == 0)
			{
				s.appState.status = getNoDataName();
			}
			else
			{
				s.appState.status = getNextName();
			}
			// Set progress to 100% if successful
			ServiceRegistry.applicationLoader.setProgress(100);
		}
		catch (Exception e)
		{
			// Any exception during the import sends the flow along the error connector; the method
			// still returns true.
			s.appState.status = getErrorName();
			ServiceRegistry.applicationLoader.hideProgress();
		}
		finally
		{
			if (bSchema != null)
			{
				bSchema.close();
			}
			if (dataSource != null)
			{
				dataSource.close();
			}
			// Called on every exit from the query, success or failure.
			ServiceRegistry.localDbManager.isReady();
			// Clear the progress indicator bar
			ServiceRegistry.applicationLoader.hideProgress();
		}

		return true;
	}

	// =================================================================================================================
	private String joinLines(ArrayList<String> items)
	// =================================================================================================================
	{
		// Messages are joined with a carriage return, e.g. ["A","B"] gives "A\rB"; a null or empty
		// list gives "".
		String whole = "";
		if (items != null)
		{
			for (int i = 0; i <= items.size()-1; i++)
			{
				if (i > 0)
				{
					whole += "\r";
				}
				whole +=items.get(i);
			}
		}
		return whole;
	}

	// =================================================================================================================
	private boolean saveRecords(ClientSession s, RecordSet recSet, char statusCh,
                                       double recordCount, String recordData)
	// =================================================================================================================
	{
		// Records in the reply sit one after another, each taking one extra character beyond the
		// record length, so with length 10 the record at index 2 starts at offset 22.
		long totalRecordSize = recSet.structure.recordLength +1;  // record length +1 size for status char
		for(long i=0; i < recordCount; i++)
		{
			// Depending on whether we have data, save the status character alone or with its record
			String newRecord = recordData.length()==0 ? String.valueOf(statusCh) :
			String.valueOf(statusCh)+StringUtils.substringLength(recordData, (int)(i*totalRecordSize), recSet.structure.recordLength);
			if (!recSet.addRecord(s, newRecord))
			{
				// The failing record is reported by its 1-based position.
				String[] Params = {getName(), String.valueOf(i+1)};
				s.reportError(StringUtils.formatPlaceholders(LanguageManager.getString(0, "SavingItemRecord"), Params));
				return false;
			}
			else
			{
				ServiceRegistry.applicationLoader.setProgress((int)(((double)(i+1)/recordCount*100)));
			}
		}
		// Update the header
		recSet.writeHeader(s);
		recSet.seekRecord(s,0);

		return true;
	}

	// =================================================================================================================
	private void storeRecordCount(ClientSession s, long count)
	// =================================================================================================================
	{
		if (!StringUtils.isEmpty(recordSetVar))
		{
			AppState appState = s.appState;
			// Stores the count as a number under the variable's name, replacing any earlier value.
			appState.attributes.put(recordSetVar, count);
		}
	}

	// =================================================================================================================
	@Override
	public String getName()
	// =================================================================================================================
	{
		return "Download";
	}
	// =================================================================================================================
	@Override
	public String getParamSummary()
	// =================================================================================================================
	{
		// Reflects the last execute call; it is empty until execute has run.
		return debugLog.toString(); 
	}

	// =================================================================================================================
	@Override
	public boolean parseParams(ClientSession s, ArrayList<String> params)
	// =================================================================================================================
	{
		for (int i = 0; i < params.size(); i++)
		{
			String parm = params.get(i);
			int colPos = parm.indexOf(':');

			// Entries need a colon with a non-empty name before it and a non-empty value after it,
			// so "fld" or ":x" or "fld:" are skipped.
			if (colPos < 1 || colPos == parm.length()-1)
			{
				continue;
			}

			// Parameter names are matched without regard to case.
			String name = parm.substring(0, colPos).toLowerCase(Locale.US);
			String value = parm.substring(colPos+1);

			if (name.equals("fld"))
			{
				try 
				{
					// A layout that throws or fails to parse stops parsing with false.
					dataSet = FieldLayout.parse(s, value);
				}
				catch (Exception e)
				{}
				
				if (dataSet == null)
				{
					return false;
				}
			}
			else if (name.equals("sf"))
			{
				// Sort fields may be separated by ';' or ','; both are stored as ','.
				sortFields = StringUtils.replaceAll2(value, String.valueOf(';'),String.valueOf(','));
			}
			else if (name.equals("cv"))
			{
				recordSetVar = value;
			}
			else if (name.equals("st"))
			{
				statusChar = UserAction.unquote(value);
			}
			else if (name.equals("cs"))
			{
				formulas.add(UserAction.unquote(value));
			}
			else if (name.equals("next"))
			{
				nextConnector = AppElement.parseConnector(value, "NextConnector");
			}
			else if (name.equals("nodnext"))
			{
				noDataConnector = AppElement.parseConnector(value, "NoDataConnector");
			}
			else if (name.equals("errnext"))
			{
				errorConnector = AppElement.parseConnector(value, "OnErrorConnector");
			}
			else if (name.equals("cr"))
			{
				// Either "cr" or "tn" marks the item as a local query, whatever order the
				// parameters come in.
				whereClause = UserAction.unquote(value);
				needsRecordSet = true;
			}
			else if (name.equals("tn"))
			{
				tableName = UserAction.unquote(value);
				needsRecordSet=true;
			}
			else if (name.equals("anon"))
			{
				anonymous = UserAction.parseYesNo(value, false);
			}
			// Parse metric enable/disable setting
			else if (name.equals("met"))
			{
				// metricEnabled is inherited; metrics default to on when the value cannot be read
				// as yes or no.
				metricEnabled = UserAction.parseYesNo(value, true);
			}

		}
		// Without a "fld" parameter a default layout is created, so later code can read
		// dataSet.fields without a null check.
		if (dataSet == null)
		{
			dataSet = new FieldLayout(1);
		}
		return true;
	}

	// =================================================================================================================
	@Override
	public boolean parseMoreParams(ClientSession s, ArrayList<String> params)
	// =================================================================================================================
	{
		return true;
	}

	// =================================================================================================================
	@Override
	public String getValidationMessages(UserAction appDef, String appName, String page, int level)
	// =================================================================================================================
	{
		StringBuilder msg = new StringBuilder();
		RefHolder fmla = new RefHolder();
		IntBox pErr = new IntBox();
		IntBox pErrLen = new IntBox();

		// For a local query every substitution must fill an '@' in the criteria: splitting on '@'
		// must give one piece more than there are formulas, and formulas without criteria are an
		// error.
		if (needsRecordSet)
		{
			if (StringUtils.isEmpty(whereClause))
			{
				if (formulas.size() > 0)
				{
					// In local mode, unused substitutions are an error
					UserAction.appendValidationError(msg, appName, page, getName(), getDetail(), LanguageManager.getMainString("ValidErr_SubCountWrong"));
				}
			}
			else
			{
				String[] bits = StringUtils.split(whereClause,'@');
				if(bits.length != formulas.size()+1)
				{
					// In local mode, unused substitutions are an error
					UserAction.appendValidationError(msg, appName, page, getName(), getDetail(), LanguageManager.getMainString("ValidErr_SubCountWrong"));
				}
			}
		}

		// The parsed list is rebuilt on every validation so it always matches formulas index by
		// index; a formula that fails to parse is still added so the indexes stay aligned.
		substitutions.clear();
		for (int i = 0; i < formulas.size(); i++)
		{
			int result = Formula.parseInternal(appDef, formulas.get(i), null, fmla, pErr,pErrLen);
			if (result != 0)
			{
				UserAction.appendFormulaError(msg, appName,page,getName(),getDetail(),LanguageManager.getMainString("FormulaSubstitution"), result,
										 formulas.get(i), pErr.count, pErrLen.count);
			}
			else if (fmla.ref.getType() != 1)
			{
				String[] Params = {LanguageManager.getMainString("FormulaSubstitution"), String.valueOf(i+1), LanguageManager.getMainString("TypeString")};
				UserAction.appendValidationError(msg, appName,page,getName(),getDetail(), StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_SpecFormulaResWrongType"), Params));
			}
			substitutions.add(fmla.ref);
		}

		// Check consistency of sort fields
		if (sortFields.length() > 0)
		{
			String[] sortFieldList = StringUtils.split(sortFields, ',');
			int sortFieldCount = sortFieldList.length;
			ArrayList<TypedValue2> recFields = getFieldList();
			
			int[] fieldCount = new int[recFields.size()];
			
			for (int i = 0; i < recFields.size(); i++)
			{
				fieldCount[i] = 0;
			}

			// Loop through all the clauses in the list of sortfields
			for (int i = 0; i < sortFieldCount; i++)
			{
				// Clean up any modifiers to the field name, including spaces and order indicators
				sortFieldList[i] = sortFieldList[i].trim();
				// Anything after the first space is dropped, so "Name DESC" is checked as "Name".
				int pos = sortFieldList[i].indexOf((char)32);
				if (pos>-1)
				{
					sortFieldList[i] = sortFieldList[i].substring(0, pos);
				}
				// Strip any qualifier in front of the field name
				pos = StringUtils.lastIndexOfSafe(sortFieldList[i], ".");
				
				String name;
				if(pos == -1)
				{
					name = sortFieldList[i].trim();
				}
				else
				{
					name = sortFieldList[i].substring(pos +1).trim();
				}
			
				
				// Check for the desired name in the field list
				int foundPos = -1;
				for (int k = 0; k < recFields.size(); k++)
				{
					TypedValue2 curField = recFields.get(k);
					// This match is case-sensitive, unlike the case-insensitive comparison used
					// when building the query.
					if (curField.text.equals(name))
					{
						foundPos = k;
					}
				}
				if(foundPos == -1)
				{
					UserAction.appendValidationError(msg, appName, page,getName(),getDetail(),
										StringUtils.formatWithString(LanguageManager.getMainString("ValidErr_SortFieldNotExist"), name));
				}
				else
				{
					fieldCount[foundPos] = fieldCount[foundPos] + 1;
					// A field is reported once, on its second reference; further references to it
					// add no more messages.
					if (fieldCount[foundPos] == 2)
					{
						UserAction.appendValidationError(msg, appName, page,getName(),getDetail(),
										StringUtils.formatWithString(LanguageManager.getMainString("ValidErr_SortFieldMultiRef"), name));
					}
				}
			}
		}

		if(!StringUtils.isEmpty(recordSetVar))
		{
			// The count variable must name an existing item of the flow.
			AppElement item = appDef.items.findById(recordSetVar);
			if (item == null)
			{
				UserAction.appendValidationError(msg, appName, page,getName(),getDetail(),LanguageManager.getMainString("ValidErr_CountVarNotExist"));
			}
			else
			{
				if (item instanceof VariableItem)
				{
					// Check that the variable receiving this value is a number type
					VariableItem varTarget = (VariableItem) item;
					// The stored count is a number, so a variable of any other data type is
					// reported.
					if (varTarget.dataType != 2)
					{
						UserAction.appendValidationError(msg, appName, page,getName(),getDetail(),LanguageManager.getMainString("ValidErr_CountVarNotNumber"));
					}
				}
				else
				{
					String[] Params = {"Variable", "Parameter"};
					UserAction.appendValidationError(msg, appName, page,getName(),getDetail(),
										StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_CountVarWrongItem"), Params));
				}
			}
		}
		// statusFormulaEval is passed in here, and execute evaluates it when the status is given
		// as a formula.
		UserAction.validateStatusChar(appDef, msg, appName, page, getName(), getDetail(), statusChar, LanguageManager.getMainString("FormulaStatusCharacter"), statusFormulaEval, false);
		// All three connector labels are checked as item references, including connectors that
		// were never set and so have an empty label.
		UserAction.validateItemRef(appDef, msg, appName, page, getName(), getDetail(), getNextName(), LanguageManager.getMainString("NextItem_Next"), level);
		UserAction.validateItemRef(appDef, msg, appName, page, getName(), getDetail(), getErrorName(), LanguageManager.getMainString("NextItem_Err"), level);
		UserAction.validateItemRef(appDef, msg, appName, page, getName(), getDetail(), getNoDataName(), LanguageManager.getMainString("NextItem_NoData"), level);
		
		return msg.toString();
	}
}
