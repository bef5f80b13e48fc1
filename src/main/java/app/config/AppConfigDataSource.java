/*
 * Keeps app configuration in a local SQLite database across three tables: ConfigItems holds
 * control definitions, ConfigValues holds values and overrides, and ConfigValuesVersion holds
 * version markers. Parsed definitions and values are staged in memory by addConfigItem and
 * addConfigValue, and saveConfigItems or saveConfigValues writes each batch in one transaction.
 * User edits go through collectUserOverrides, which deletes matching rows and reinserts them with
 * the user in OverrideUser. getConfigControls reads definitions and asks getConfigValue for each
 * one's best-ranked value or its default. Most methods open the shared database field and close it
 * again, and closing nulls the field.
 */
package app.config;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import app.cache.SessionTracer.TraceCategory;
import flow.UserAction;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.appconfig.models.DropdownOption;
import controls.ColorControl;
import controls.ControlModel;
import controls.DropdownControl;
import controls.FontControl;
import controls.SliderControl;
import controls.SwitchControl;
import controls.TextControl;
import formula.Formula;
import formula.Value;
import session.ClientSession;
import util.RefHolder;
import util.ServiceRegistry;
import util.SessionHolder;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppConfigDataSource {
	/**
	 * Connection in use: openDatabase sets it and close() sets it back to null, and getConfigValue
	 * reads that null to decide whether it must open and close a connection on its own.
	 */
	private SQLiteDatabase database;

	
	/**
	 * SQL fragments spliced into hand-built statements; each one carries its own surrounding
	 * spaces, so the pieces can be appended back to back.
	 */
	private String from = " FROM ";
	private String where = " WHERE ";
	private String and = " AND ";
	private String delete = "DELETE ";
	private String equals = " = ";
	private String quote = "'";
	/**
	 * AppID that marks rows shared by every app: global control definitions in ConfigItems and the
	 * global elements version row in ConfigValuesVersion.
	 */
	private String globalElementsAppId = "*GlobalElements";
	/**
	 * AppID that marks global values; getConfigValue also accepts ConfigValues rows under this
	 * AppID, and needNewGlobalValues keeps its version row under it.
	 */
	private String globalValuesAppId = "*GlobalValues";
	private String or = " OR ";
	
	
	Context context;
	ConfigDatabaseHelper dbHelper = new ConfigDatabaseHelper(context);

	/**
	 * Names are matched against the ControlType column text through toString in getConfigControls.
	 */
	private enum ControlType
	{
		Switch, Slider, ColorPicker, Text, RepositorySelector, FontSelector, Dropdown
    }

	private ConfigDatabaseHelper appDbHelper = null;

	/**
	 * Result list of getConfigControls, replaced by a new list on each call.
	 */
	private List<ControlModel> controls;

	/**
	 * Definitions staged by addConfigItem until saveConfigItems writes and then clears them; null
	 * until the first add.
	 */
	private List<ConfigItemData> configItems = null;

	/**
	 * Values staged by both addConfigValue and collectUserOverrides; saveConfigValues and
	 * saveUserOverrides iterate this same list and clear it afterwards, whether or not the writes
	 * succeeded.
	 */
	private List<ConfigValueData> overrides = null;

	/**
	 * The helper is built from the app-wide context; no connection is opened until openDatabase is
	 * called.
	 */
	public AppConfigDataSource() {
		appDbHelper = new ConfigDatabaseHelper(AppMain.appContext);
		
	}

	/// <summary>
	/// Doubles single quotes so a value can sit inside a quoted SQL literal
	/// </summary>
	private static String escapeQuotes(String value) {
		// A null value stays null, and appending it to the SQL builders then yields the text null
		// inside the quotes. For example, O'Brien becomes O''Brien.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Sort order for competing overrides: a negative result puts value1 first. For each of
	 * overrideUser, userId and environment, a non-null field ranks ahead of a null one. Ties are broken by
	 * the orgUnit position in userGroups. indexOf gives -1 for an orgUnit that is not in the list, and
	 * -1 sorts ahead of any listed group.
	 */
	private int compareOverrides(ConfigValueInput value1, ConfigValueInput value2, ArrayList<String> userGroups)
	{
		// The checks run in a fixed order, so a row with an OverrideUser outranks one without,
		// whatever its userId, environment or orgUnit.
		if (value1.overrideUser == null && value2.overrideUser != null)
		{
			return 1;
		}

		if (value1.overrideUser != null && value2.overrideUser == null)
		{
			return -1;
		}

		if (value1.userId == null && value2.userId != null)
		{
			return 1;
		}

		if (value1.userId != null && value2.userId == null)
		{
			return -1;
		}

		if (value1.environment == null && value2.environment != null)
		{
			return 1;
		}

		if (value1.environment != null && value2.environment == null)
		{
			return -1;
		}

		// Equal non-null orgUnits are a tie, and so are two null orgUnits, which reach the final
		// return 0.
		if (value1.orgUnit != null && value1.orgUnit.equals(value2.orgUnit))
		{
			return 0;
		}

		// Past this point at least one orgUnit is non-null and the two differ; a null orgUnit
		// sorts last.
		if (value1.orgUnit != null || value2.orgUnit != null)
		{
			if (value1.orgUnit == null && value2.orgUnit != null)
			{
				return 1;
			}

			if (value1.orgUnit != null && value2.orgUnit == null)
			{
				return -1;
			}

			// Example: with userGroups [A, B], orgUnits B and A give indexes 1 and 0, so the
			// result is 1 and the A row sorts first. Two unlisted orgUnits both give -1 and tie.
			int index1 = userGroups.indexOf(value1.orgUnit);
			int index2 = userGroups.indexOf(value2.orgUnit);

			if (index1 == index2)
			{
				return 0;
			}

			if (index1 < index2)
			{
				return -1;
			}

			return 1;
		}
		
		return 0;
	}

	/**
	 * Runs the stored value through the formula engine. A parse result of 1 yields an empty
	 * string, and any other non-zero result keeps the raw text. When parsing returns 0 and
	 * evaluation also returns 0, a result of type 1 replaces the value with its text. Any other
	 * type, or a failed evaluation, leaves the raw text.
	 */
	private String resolveValue(ClientSession session, String value)
	{
		RefHolder ref = new RefHolder();
		SessionHolder result = new SessionHolder();
		int code = Formula.parse(session.tableModel, value, null, ref);
		String resolvedValue = (code == 1) ? "" : value;
		if (code == 0 && ref.ref.evaluateWithResult(session, result) == 0)
		{
			Value val = result.session;
			if (val.type == 1) {
				resolvedValue = val.text;
			}			
			else if (val.type == 2)
			{
				resolvedValue = value;
			}
		}
		return resolvedValue;
	}

	/**
	 * Reads DefaultValue from ConfigItems for the ConfigID. It takes rows either under the global
	 * elements AppID or under this app with the same environment and promo level. It uses the
	 * database field as it is, so the caller must already have opened it; getConfigValue does so.
	 */
	private String queryDefaultValue(String AppID, String environment,
			String ConfigID, String promoLevel) {

		StringBuilder sql = new StringBuilder("SELECT ")
				.append("DefaultValue").append(from)
				.append("ConfigItems").append(where);
		sql.append("ConfigID" + equals + quote + escapeQuotes(ConfigID)
				+ quote);
		sql.append(and).append("(");
		sql.append("AppID" + equals + quote
				+ globalElementsAppId + quote);
		sql.append(or).append("(");
		sql.append("AppID" + equals + quote + escapeQuotes(AppID)
				+ quote);
		sql.append(and);
		sql.append("Environment" + equals + quote
				+ escapeQuotes(environment) + quote);
		sql.append(and);
		sql.append("PromoLevel" + equals + quote
				+ escapeQuotes(promoLevel) + quote);
		sql.append(")");
		sql.append(")");

		logMessage(sql.toString(), null);

		Cursor cursor = database.rawQuery(sql.toString(), null);
		try {

		// The loop body returns at once, so it acts as a single if: the first row's value is
		// returned, and no row gives an empty string. The finally block still closes the cursor on
		// either return.
		while (cursor.moveToFirst()) {
			String ConfigValue = cursor.getString(cursor
					.getColumnIndexOrThrow("DefaultValue"));

			return ConfigValue;
		}

		return "";
		} finally {
			cursor.close();
		}
	}

	/**
	 * Every call writes a trace and also goes to logError. With an exception, the log is at level
	 * 1, and the exception text and stack trace are output as well; without one, the log is at
	 * level 2 with a null exception. A null message skips the class-name prefix and is passed on
	 * as null.
	 */
	private void logMessage(String message, Exception ex) {
		if (message != null)
		{
			message = String.format("%s: %s", "AppConfigDataSource", message);
		}

		AppMain.controller.logger.trace(TraceCategory.Operations, message);
		if (ex != null)
		{
			ServiceRegistry.logger.logError(1, message, ex);
			AppMain.controller.logger.trace(TraceCategory.Operations, ex.toString());
			ex.printStackTrace();
		}
		else
		{
			ServiceRegistry.logger.logError(2, message, ex);
		}
	}

	/**
	 * The options text holds entries separated by '~', and each entry holds a code and a
	 * description separated by ';'. Both parts are unquoted and then evaluated as formula
	 * constants. An entry x;y therefore gives an option with its code from x and its description
	 * from y, kept in text order.
	 */
	private List<DropdownOption> parseDropdownOptions(ClientSession session, String optionsText) {
		List<DropdownOption> optionList = new ArrayList<DropdownOption>();	
		ArrayList<String> opstionsArray= new ArrayList<String>();
		StringUtils.splitToList(optionsText, '~', opstionsArray);
		for(String option: opstionsArray){
			String[] array = StringUtils.split(option, ';');
			String code = Formula.evaluateConstant(session, UserAction.unquote(array[0]));
			String description = Formula.evaluateConstant(session, UserAction.unquote(array[1]));
			DropdownOption dropOption = new DropdownOption(description, code);
			optionList.add(dropOption);
		}
		return optionList;
	}

	/// <summary>
	/// Remove the duplicate overrides
	/// </summary>
	private void removeDuplicateOverrides(String userID, String appID) {
		
		// Deletes any stored row whose ConfigID, UserID, AppID, Environment, OverrideUser and
		// OrgUnit all match a staged override, so the insert that follows leaves one row per key.
		// OverrideUser is bound to the user id, as in the insert in saveUserOverrides. The userID
		// and appID parameters only feed the failure log; the keys come from each staged entry.
		StringBuffer config_values_update_sql = new StringBuffer(" DELETE  FROM ");
        config_values_update_sql.append("ConfigValues").append(this.where)
			.append("ConfigID").append(" = ?")
			.append(this.and).append("UserID").append(" = ?")
			.append(this.and).append("AppID").append(" = ?")
			.append(this.and).append("Environment").append(" = ?")
			.append(this.and).append("OverrideUser").append(" = ?")
			.append(this.and).append("OrgUnit").append(" = ?");
        try {
            // Opens its own connection and closes it in finally, so saveUserOverrides reopens one
            // before inserting. An exception skips setTransactionSuccessful, so endTransaction
            // rolls back every delete in the batch.
            openDatabase();
            SQLiteStatement statement = database.compileStatement(config_values_update_sql.toString());
            database.beginTransaction();
            for (ConfigValueData data : this.overrides) {
				statement.bindString(1, data.getConfigId());
				statement.bindString(2, data.getUserId());
				statement.bindString(3, data.getAppId());
				statement.bindString(4, data.getEnvironment());
				statement.bindString(5, data.getUserId());
				statement.bindString(6, data.getOrgUnit());
                int affectedRows = statement.executeUpdateDelete();
                if (affectedRows > 0) {
                    logMessage("Removed " + affectedRows + " duplicate for " + data.toString(), null);
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            logMessage("Failed to removeDuplicateOverrides for App " + appID + " For User " + userID, ex);
        } finally {
            database.endTransaction();
            close();
        }
	}

	/**
	 * Writes the staged overrides as user overrides: the user id goes into both UserID and
	 * OverrideUser. That is what deleteUserOverrides matches on and what deleteOldValues leaves
	 * alone. Matching rows are removed first, then every entry is inserted in one transaction.
	 */
	private void saveUserOverrides(String userID, String appID) {
		if (overrides != null && overrides.size() > 0) {
			logMessage(" Saving Overrides for App " + appID + " For User " + userID, null);
			removeDuplicateOverrides(userID, appID);

			StringBuffer config_values_insert_sql = new StringBuffer(" INSERT OR REPLACE INTO ")
				.append("ConfigValues")
				.append("(")
				.append("ConfigID").append(",")
				.append("UserID").append(",")
				.append("AppID").append(",")
				.append("Value").append(",")
				.append("Environment").append(",")
				.append("OverrideUser").append(",")
				.append("OrgUnit")
				.append(")")
				.append(" VALUES (?,?,?,?,?,?,?)");

			try {
				openDatabase();
				SQLiteStatement statement = database.compileStatement(config_values_insert_sql.toString());
				database.beginTransaction();
				for (ConfigValueData data : this.overrides) {
					statement.bindString(1, data.getConfigId());
					statement.bindString(2, data.getUserId());
					statement.bindString(3, data.getAppId());
					statement.bindString(4, data.getValue());
					statement.bindString(5, data.getEnvironment());
					statement.bindString(6, data.getUserId());
					statement.bindString(7, data.getOrgUnit());
					statement.execute();
					logMessage(config_values_insert_sql.toString() + data.toString(), null);
				}
				database.setTransactionSuccessful();
			} catch (Exception ex) {
				logMessage("Failed to Save Overrides for App " + appID + " For User " + userID, ex);
			} finally {
				// The staged list is cleared even when the insert failed, so failed entries are
				// not retried on the next save.
				overrides.clear();
				database.endTransaction();
				close();
			}
		}
	}

	/// <summary>
	/// Save the Global Elements Version
	/// </summary>
	public void saveGlobalElementsVersion(String version)
	{
		try
		{
			ContentValues values = new ContentValues();
			values.put("Version", version);

			String whereClause = "AppID" + "= ?";
			String[] whereArgs = new String[] { globalElementsAppId };

			logMessage("Setting Global Elements version to :" + version, null);
			this.openDatabase();

			int noOfRows = database.update("ConfigValuesVersion", values, whereClause,
					whereArgs);

			// When no existing *GlobalElements row was updated, one is inserted with the AppID
			// added. needNewGlobalElements later compares this version as text.
			if (noOfRows <= 0)
			{
				values.put("AppID", globalElementsAppId);
				database.insertWithOnConflict("ConfigValuesVersion", null, values,
						SQLiteDatabase.CONFLICT_REPLACE);
			}
		}
		catch (Exception ex) {
			logMessage("Error in setting the global elements version ", ex);
		}
		finally {
			close();
		}
	}

    /**
     * Closes the helper's connection and nulls the field; any method that uses database afterwards
     * must call openDatabase again.
     */
    public void close() {
        appDbHelper.close();
        database = null;
        logMessage("Closing   DB : " + appDbHelper.getDatabaseName(), null);

    }	

	/// <summary>
	/// Add a control description
	/// </summary>
	public void addConfigItem(String id, String description, String appId, String helpText, 
			boolean envSpecific,String environment,String level,String type,String category,String categorySequence,
			int sequence,int minValue, int maxValue,
			int increment, int maxLength, String defaultValue, double appVersion,
			String onText, String offText, boolean userConfigurable, 
			String promoLevel, String items)
	{
		// Only stages the definition in memory; nothing reaches the database until saveConfigItems
		// runs.
		ConfigItemData itemData = new ConfigItemData(id,description, appId,  helpText, 
				 envSpecific, environment, level, type, category, categorySequence,
				 sequence, minValue, maxValue, increment, maxLength,
				 defaultValue,  appVersion,
				 onText, offText,  userConfigurable, 
				 promoLevel,  items);

		if (configItems == null) {
			configItems = new ArrayList<ConfigItemData>();
		}

		configItems.add(itemData);
	}
	/// <summary>
	/// Add an override
	/// </summary>
	public void addConfigValue(String orgUnit, String userId, String configId, String value, String environment, 			
			String appId, String version)
	{
		// Only stages the value. saveConfigValues writes it with an empty OverrideUser, unlike the
		// user overrides from collectUserOverrides.
		ConfigValueData valueData = new ConfigValueData(appId, environment, configId, orgUnit, userId, value, version);

		if (overrides == null) {
			overrides = new ArrayList<ConfigValueData>();
		}

		overrides.add(valueData);
	}

	/// <summary>
	/// Collect user overrides
	/// </summary>
	public void collectUserOverrides(List<ControlModel> configControls, String userID, String appID, String environment) {
		try {
			if (overrides == null) {
				overrides = new ArrayList<ConfigValueData>();
			}

			for (int i = 0; i < configControls.size(); i++) {
				String configId = configControls.get(i).getConfigId();

				// Only controls flagged as modified are staged; rows already stored for unmodified
				// controls are not touched.
				if (configControls.get(i).isModified()) {
					String envOverride = "";

					// An env-specific control is saved under the current environment, and any
					// other under the empty environment, which getConfigValue accepts for every
					// environment.
					if (configControls.get(i).isEnvSpecific())
					{
						envOverride = environment;
					}
					ConfigValueData valueData = new ConfigValueData(configId, appID, userID, configControls.get(i).getValue(), envOverride);

					overrides.add(valueData);
				}
			}
			// Saves right away, so anything already staged by addConfigValue is written in the
			// same batch as the user overrides.
			saveUserOverrides(userID, appID);
		} catch (Exception ex) {
			logMessage("Error Saving User-Overrides for App " + appID, ex);
			ex.printStackTrace();
		}
	}

	/// <summary>
	/// Delete the global elements from ConfigItems
	/// </summary>
	public void deleteGlobalElements()
	{
		// Removes all global control definitions in one statement, on its own connection. There is
		// no try block, so an exception reaches the caller.
		logMessage("Deleting Global Elements from ConfigItems ", null);
		openDatabase();
		logMessage("delete from ConfigItems where AppID = '*GlobalElements'", null);
		database.execSQL("delete from ConfigItems where AppID = '*GlobalElements'");
		close();
	}

	 /// <summary>
	 /// Delete old values for an app
	 /// </summary>
	  public void deleteOldValues(String appID)
	 {
	 	// Deletes the app's ConfigValues rows whose OverrideUser is empty, which are the rows
	 	// saveConfigValues writes. User overrides written by saveUserOverrides carry the user id
	 	// there and survive. needNewGlobalValues, for example, passes *GlobalValues when the
	 	// stored version differs.
	 	logMessage("Deleting  Old values from ConfigValues ", null);
	 	openDatabase();
		StringBuilder sql = new StringBuilder(delete);
		sql.append(from);
		sql.append("ConfigValues");
		sql.append(where);
		sql.append("AppID");
		sql.append(equals).append(quote).append(escapeQuotes(appID)).append(quote);
		sql.append(and);
		sql.append("OverrideUser");
		sql.append(equals).append("''");
		logMessage(sql.toString(), null);
	 	database.execSQL(sql.toString());
	 	close();
	}
	
	/// <summary>
	/// Delete the user overrides
	/// </summary>
	public void deleteUserOverrides(String appID, String environment, String userID)
	{
		// Removes the user's overrides for the app in the given environment plus the
		// environment-neutral ones, the two environments collectUserOverrides writes.
		try 
		{
			logMessage("Deleting User Overrides from ConfigValues ", null);
			openDatabase();
			StringBuilder sql = new StringBuilder(delete);
			sql.append(from);
			sql.append("ConfigValues");
			sql.append(where);
			sql.append("AppID");
			sql.append(equals).append(quote).append(escapeQuotes(appID)).append(quote);
			sql.append(and);
			sql.append("(");
			sql.append("Environment").append(" IS '' OR ");
			sql.append("Environment").append(equals).append(quote).append(escapeQuotes(environment)).append(quote);
			sql.append(")");
			sql.append(and);
			sql.append("OverrideUser");
			sql.append(equals).append(quote).append(escapeQuotes(userID)).append(quote);
			database.execSQL(sql.toString());
		} 
		catch(Exception ex) 
		{
			logMessage("Error in deleteUserOverrides ", ex);
		} 
		finally 
		{
			close();
		}
	}

	/// <summary>
	/// Gets the configuration value for a config control
	/// </summary>

	public String getConfigValue(ClientSession session, String appId, String environment, String configId, String orgId,
			String promoLevel) {
		
		ArrayList<ConfigValueInput> results = new ArrayList<ConfigValueInput>();
		// The current user's inclusions act as its groups; their order becomes the rank
		// compareOverrides uses to break ties between orgUnits.
		ArrayList<String> userGroups = new ArrayList<String>(java.util.Arrays.asList(session.getCurrentUser().getInclusions()));
		
		// Opens a connection only when none is open, so a call from inside getConfigControls
		// reuses that connection and leaves it open for the caller.
		boolean closeDB = false;
		if (database == null) 
		{
			this.openDatabase();
			closeDB = true;
		}

		// Builds a filter where each dimension accepts either a specific match or the empty
		// string. AppID is the app or global values, OrgUnit is one of the user's groups or empty,
		// Environment is the given one or empty, and both UserID and OverrideUser are the orgId or
		// empty. With groups [Sales], the OrgUnit part reads OrgUnit = 'Sales' OR OrgUnit = '';
		// with no groups only the empty match remains.
		StringBuilder sql = new StringBuilder("SELECT ").append("*");
		sql.append(from).append("ConfigValues");
		sql.append(where).append("(").append("AppID").append(" = '").append(escapeQuotes(appId)).append("' OR ");	
		sql.append("AppID").append(" = '").append(globalValuesAppId).append("'").append(") AND ");
		sql.append("ConfigID").append(" = '").append(escapeQuotes(configId)).append("'");
		sql.append(" AND (");
		if (userGroups.size() > 0) 
		{
			for (String group : userGroups) 
			{
				sql.append("OrgUnit").append(" = '").append(escapeQuotes(group)).append("' OR ");
			}
		}
		sql.append("OrgUnit").append(" = '')");
		sql.append(" AND (");
		sql.append("Environment").append(" = '' OR ");
		sql.append("Environment").append(" = '").append(escapeQuotes(environment)).append("' ").append(") AND (");
		sql.append("UserID").append(" = '' OR ");
		sql.append("UserID").append(" = '").append(escapeQuotes(orgId)).append("')");
		sql.append(" AND (");
		sql.append("OverrideUser").append(" = '' OR ");
		sql.append("OverrideUser").append(" = '").append(escapeQuotes(orgId)).append("')");

		logMessage(sql.toString(), null);

		Cursor cursor = database.rawQuery(sql.toString(), null);

		String value = "";
		if (cursor.getCount() > 0) 
		{
			// A single row is taken as it is; with several, all of them are ranked by
			// compareOverrides and the first one wins.
			if (cursor.getCount() == 1) 
			{
				cursor.moveToNext();
				value = cursor.getString(cursor.getColumnIndexOrThrow("Value"));
			} 
			else 
			{
				while (cursor.moveToNext())
				{
					ConfigValueInput valueInput = new ConfigValueInput();
					// value is reused as scratch for each column, so it holds the last row's
					// OverrideUser until the winning row's value overwrites it below.
					value = cursor.getString(cursor.getColumnIndexOrThrow("Value"));
					valueInput.setValue(value);
					value = cursor.getString(cursor.getColumnIndexOrThrow("UserID"));
					valueInput.setUserId(value);
					String rowEnvironment = cursor.getString(cursor.getColumnIndexOrThrow("Environment"));
					valueInput.setEnvironment(rowEnvironment);
					value = cursor.getString(cursor.getColumnIndexOrThrow("OrgUnit"));
					valueInput.setOrgUnit(value);
					value = cursor.getString(cursor.getColumnIndexOrThrow("OverrideUser"));
					valueInput.setOverrideUser(value);

					results.add(valueInput);
				}

				ConfigValueInput[] inputArray = results.toArray(new ConfigValueInput[results.size()]);

				Comparator<ConfigValueInput> comparer = new Comparator<ConfigValueInput>()
				{
					@Override
					public int compare(ConfigValueInput value1, ConfigValueInput value2)
					{
						return compareOverrides(value1, value2, userGroups);
					}
				};

				Arrays.sort(inputArray, comparer);

				if (inputArray.length > 0)
				{
					value = inputArray[0].value.toString();
				}
			}
		}
		cursor.close();
		// No row, or a stored empty value, falls back to the ConfigItems default, which may itself
		// be empty.
		if (StringUtils.isEmpty(value)) 
		{
			logMessage(String.format("Value is empty for %s . So getting Default Value", configId), null);
		    value = queryDefaultValue(appId, environment, configId, promoLevel);
		}

		logMessage(String.format(" Value for %s is %s", configId, value), null);
		if (closeDB) 
		{
			this.close();
		}

		// Both stored values and defaults pass through the formula engine before being returned.
		return resolveValue(session, value);
	}

	/// <summary>
	/// Get config controls for a app
	/// </summary>
	public List<ControlModel> getConfigControls(ClientSession session, String appId, String environment, double appVersion, 
			String userName, String orgId, String promoLevel)
	{	
		AppMain.controller.logger.trace(TraceCategory.Operations, "AppConfigDataSourceGetting Config Controls  for App " + appId );	
	
		controls = new ArrayList<ControlModel>();
		// Selects user-configurable definitions for this app or the global elements, in this
		// environment or environment-neutral, with exactly this app version and promo level. Rows
		// come ordered by category sequence, then item sequence. appVersion is appended through
		// Double.toString, so 2 is matched as '2.0'.
		StringBuilder sql = new StringBuilder("SELECT ").append(" * ");
		sql.append(from).append("ConfigItems");
		sql.append(where).append("( ").append("AppID").append(equals).append(quote).append(escapeQuotes(appId)).append(quote);
		sql.append(or).append("AppID").append(equals).append(quote).append(globalElementsAppId).append(quote);
		sql.append(") ");
			
		sql.append(and).append("( ").append("Environment").append(equals).append(quote).append(escapeQuotes(environment)).append(quote);
		sql.append(or).append("Environment").append(" = '' ").append(") ");
			
		sql.append(and).append("AppVersion").append(equals).append(quote).append(appVersion).append(quote);
		sql.append(and).append("PromoLevel").append(equals).append(quote).append(escapeQuotes(promoLevel)).append(quote);
		sql.append(and);
		sql.append("UserConfigurable").append(" = '1'");
        sql.append(" ORDER BY ");
		sql.append("CategorySequence");
		sql.append(" ASC, ");
		sql.append("ItemSequence");
		sql.append(" ASC");
		
		ControlModel control = null;
		Cursor cursor = null;
		try 
		{			
			this.openDatabase();
			logMessage(sql.toString(), null);
			cursor = database.rawQuery(sql.toString(), null);

			// The early return still runs the finally block, which closes the cursor and the
			// connection.
			if (cursor.getCount() == 0){
				return controls;
			}
	
			logMessage(cursor.getCount() + " ConfigItmes found for appID" + appId, null);
			while (cursor.moveToNext()){
				String configId = Formula.evaluateConstant(session, cursor.getString(cursor
						.getColumnIndexOrThrow("ConfigID")));
				// Called while this method's connection is open, so getConfigValue neither opens
				// nor closes it.
				String configValue = this.getConfigValue(session, appId, environment, configId, orgId,promoLevel);
				String category = Formula.evaluateConstant(session, cursor.getString(cursor
						.getColumnIndexOrThrow("CategoryName")));
				String controlType = cursor.getString(cursor
						.getColumnIndexOrThrow("ControlType"));
				String helpText = Formula.evaluateConstant(session, cursor.getString(cursor
						.getColumnIndexOrThrow("HelpText")));
				String description = Formula.evaluateConstant(session, cursor.getString(cursor
						.getColumnIndexOrThrow("Description")));
				String options = cursor.getString(cursor.getColumnIndexOrThrow("Options"));
								
				if (controlType.equals(ControlType.Slider.toString())){
					int min = cursor.getInt(cursor.getColumnIndexOrThrow("MinValue"));
					int max = cursor.getInt(cursor.getColumnIndexOrThrow("MaxValue"));	
					int increment = cursor.getInt(cursor.getColumnIndexOrThrow("Increment"));
					// The value is parsed as a double and truncated, so 7.9 gives 7. A non-numeric
					// value throws, and the catch below ends the loop with the controls built so
					// far.
					control = new SliderControl(configId, helpText, category, min, max, (int)Double.parseDouble(configValue), increment);
				}
				else if (controlType.equals(ControlType.Switch.toString())){
					String onText = Formula.evaluateConstant(session, cursor.getString(cursor
							.getColumnIndexOrThrow("OnText")));
					String offText = Formula.evaluateConstant(session, cursor.getString(cursor
							.getColumnIndexOrThrow("OffText")));
					// The switch is on only when the value equals the evaluated on-text exactly.
					control = new SwitchControl(configId, helpText, category, onText, offText, onText.equals(configValue));
				}
				else if (controlType.equals(ControlType.ColorPicker.toString())){
					// Double-quote characters are trimmed from the color value before it is handed
					// on.
					configValue = StringUtils.trimChar(configValue, '"'); 
					control = new ColorControl(configId, helpText, category, configValue);
				}
				else if (controlType.equals(ControlType.FontSelector.toString())){
					control = new FontControl(configId, helpText, category, configValue);
				}
				else if (controlType.equals(ControlType.Text.toString())){
					control = new TextControl(configId, helpText, category, configValue);
				}
				else if (controlType.equals(ControlType.Dropdown.toString())){
					control = new DropdownControl(configId, helpText, category, parseDropdownOptions(session, options), configValue);
				}
				else {
					// Any other type, including RepositorySelector, is logged and skipped without
					// adding a control.
					logMessage("Unsupported control type " + controlType + " for " + configId, null);
					continue;
				}
				
				control.setDescription(description);
					// saveConfigItems stores EnvSpecific as 0 or 1, and only 1 marks the control.
					// collectUserOverrides then saves a marked control under the current
					// environment.
					int envSpecific = cursor.getInt(cursor
							.getColumnIndexOrThrow("EnvSpecific"));		
					if (envSpecific == 1) {
						control.setEnvSpecific(true);
					}		
				controls.add(control);			
			} // end of while
			
		} 
		catch (Exception ex) 
		{
			logMessage("Error : Getting Config Controls  for App " + appId, ex);
			ex.printStackTrace();
		} 
		finally 
		{
			if (cursor != null) {
				cursor.close();
			}
			this.close();
		}
		
		return controls;
	} // end of method


	/// <summary>
	/// Get the config controls by category for an application
	/// </summary>
	public Map<String, List<ControlModel>> getConfigControlsByCategory(ClientSession session, String applicationID, String environment,
			double appVersion, String userName, String orgUnit, String promoLevel)
	{
		// Groups controls in first-seen category order through a LinkedHashMap, keeping query
		// order within each category. Categories A, B, A give {A: [first, third], B: [second]}.
		// With no controls the result is null, not an empty map.
		List<ControlModel> configControls = getConfigControls(session, applicationID, environment, appVersion, userName, orgUnit, promoLevel);
	
		Map<String, List<ControlModel>> controlsByCategory = null;		
		if (configControls.size() > 0)
		{
			controlsByCategory = new LinkedHashMap<String, List<ControlModel>>();
			List<ControlModel> categoryControls;
			for (ControlModel control : configControls)
			{
				String category = control.getCategory();
				if (controlsByCategory.containsKey(category))// Does category exist
				{					
					categoryControls = controlsByCategory.get(category);
				}
				else
				{
					categoryControls = new ArrayList<ControlModel>();
				}

				categoryControls.add(control);
				controlsByCategory.put(category, categoryControls);

			}
			
		}

		return controlsByCategory;
	}

	/**
	 * Maps each ConfigItems row under the global values AppID to a value: the first ConfigValues
	 * row with that ConfigID under any AppID, or the row's DefaultValue when there is none.
	 * Returns null when no such row exists or an error occurs before the map is created; a later
	 * error returns the entries gathered so far.
	 */
	public Map<String, String> getGlobalConfigurableValues()
	{
		Map<String, String> configurables = null;
		try 
		{
			logMessage("Getting Global Configurable Values ", null);
			openDatabase();

			 Cursor cursor = database.rawQuery("SELECT *" + from + "ConfigItems" + where
					+ "AppID" + equals + quote + globalValuesAppId + quote, null);

			if (cursor.moveToFirst()) 
			{
				configurables = new HashMap<String, String>();
			}

			for (int i = 0; i < cursor.getCount(); i++) 
			{
				cursor.moveToPosition(i);
				String globalConfigId = cursor.getString(cursor.getColumnIndexOrThrow("ConfigID"));
				Cursor valueCursor = database.rawQuery("SELECT Value" + from + "ConfigValues" + where
						+ "ConfigID" + equals + quote + escapeQuotes(globalConfigId) + quote, null);
				String globalValue;

				valueCursor.moveToFirst();

				if (valueCursor.getCount() != 0)
				{
					globalValue = valueCursor.getString(valueCursor.getColumnIndexOrThrow("Value"));
				}
				else
				{
					globalValue = cursor.getString(cursor.getColumnIndexOrThrow("DefaultValue"));
				}

				valueCursor.close();
				configurables.put(globalConfigId, globalValue);
			}
			cursor.close();
		}
		catch (Exception ex) {
			logMessage("Error in getGlobalConfigurableValues ", ex);

		}
		finally {
			close();
		}
		return configurables;
	}

	/// <summary>
	/// Check to see if we need new global elements
	/// </summary>
	public boolean needNewGlobalElements(String version)
	{
		// Returns true when no *GlobalElements version row exists, when its text differs from
		// version, or on any error; only an exact text match returns false. Nothing is deleted
		// here.
		Cursor cursor = null;
		try 
		{
			logMessage("Checking to see If we need new  Global Elements ", null);
			openDatabase();
			cursor = database.rawQuery("SELECT Version" + from
					+ "ConfigValuesVersion" + where + "AppID" + equals + quote
					+ globalElementsAppId + quote, null);

			cursor.moveToFirst();

			if (cursor.getCount() == 0)
			{
				return true;
			}

			if(!cursor.getString(cursor.getColumnIndexOrThrow("Version")).equals(version)){
				return true;
			}else{
				return false;
			}
		}
		catch (Exception ex) {
			logMessage("Error in needNewGlobalElements ", ex);
			return true;
		} 
		finally 
		{
			if (cursor != null) {
				cursor.close();
			}
			this.close();
		}
		
	}

	/// <summary>
	/// Check to see if we need new global values
	/// </summary>
	public boolean needNewGlobalValues(double version)
	{
		// Compares the stored version as a double with ==, so 1.0 and 1 match. On a mismatch,
		// deleteOldValues clears the non-user global values before true is returned; errors also
		// fall through to true.
		Cursor cursor = null;
		try 
		{
			logMessage("Checking to see If we need new  Global Values ", null);
			openDatabase();
			cursor = database.rawQuery("SELECT Version" + from
					+ "ConfigValuesVersion" + where + "AppID" + equals + quote
					+ globalValuesAppId + quote, null);

			cursor.moveToFirst();

			if (cursor.getCount() == 0)
			{
				return true;
			}

			double cursorVersion = cursor.getDouble(cursor.getColumnIndexOrThrow("Version"));
			if (cursorVersion == version) 
			{
				return false;
			}
			deleteOldValues(globalValuesAppId);
			return true;
		} 
		catch (Exception ex) 
		{
			logMessage("Error in needNewGlobalValues ", ex);
		} 
		finally 
		{
			if (cursor != null) {
				cursor.close();
			}
			this.close();
		}
		
		return true;
	}

	/// <summary>
	/// Check to see if we need to parse the config file
	/// </summary>
	/// <returns>true if we need to parse</returns>
	public boolean needToParseConfigFile(String appId, double appVersion)
	{
		// Returns false only when a version row for the app exists and equals appVersion. An
		// existing but different row first has the app's non-user values deleted. A missing row or
		// an error returns true with nothing deleted.
		Cursor cursor = null;
		try 
		{
			logMessage("Checking to see If we need to parse config file ", null);
			openDatabase();
			
			cursor = database.rawQuery("SELECT Version" + from
					+ "ConfigValuesVersion" + where + "AppID" + equals + quote + escapeQuotes(appId)
					+ quote, null);

			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				double cursorVersion = cursor.getDouble(cursor.getColumnIndexOrThrow("Version"));
				if (cursorVersion == appVersion)
				{
					return false;
				}
				deleteOldValues(appId);
			}
			return true;
		} 
		catch (Exception ex) 
		{
			logMessage("Error in needToParseConfigFile ", ex);
			return true;
		} 
		finally 
		{
			if (cursor != null) {
				cursor.close();
			}
			this.close();
		}
		
	}
	/**
	 * Puts the helper's writable connection into database; every read and write path here depends
	 * on this call.
	 */
	public void openDatabase() {
		logMessage("Opening  DB : " + appDbHelper.getDatabaseName(), null);		
		database = appDbHelper.getWritableDatabase();
		logMessage("DB Opened Successfully : " + database.isOpen(), null);
	}

	/// <summary>
	/// Save a list of controls
	/// </summary>
	public void saveConfigItems(String appID) {

		// Writes all staged definitions in one transaction with INSERT OR REPLACE, so a new row
		// that clashes with a stored one on a table constraint replaces it.
		if (configItems != null && configItems.size() > 0) {
			logMessage(" Saving Config Items for App *** " + appID, null);

			StringBuffer config_items_insert_sql = new StringBuffer(" INSERT OR REPLACE INTO ")
							.append("ConfigItems")
							.append("(")
							.append("ConfigID").append(",")
							.append("Description").append(",")
							.append("HelpText").append(",")
							.append("Environment").append(",")
							.append("EnvSpecific").append(",")
							.append("AppID").append(",")
							.append("ControlType").append(",")
							.append("CategoryName").append(",")
							.append("CategorySequence").append(",")
							.append("ItemSequence").append(",")
							.append("MinValue").append(",")
							.append("MaxValue").append(",")
							.append("Increment").append(",")
							.append("DefaultValue").append(",")
							.append("AccessLevel").append(",")
							.append("AppVersion").append(",")
							.append("UserConfigurable").append(",")
							.append("OnText").append(",")
							.append("OffText").append(",")
							.append("PromoLevel").append(",")
							.append("Options")
							.append(")")
							.append(" VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			try 
			{
				openDatabase();
				SQLiteStatement statement = database.compileStatement(config_items_insert_sql.toString());
				database.beginTransaction();
				for (ConfigItemData data : configItems)
				{
					statement.bindString(1, data.getId());
					statement.bindString(2, data.getDescription());
					statement.bindString(3, data.getHelpText());
					statement.bindString(4, data.getEnvironment());

					// Booleans are stored as 0 or 1, which getConfigControls relies on when it
					// filters UserConfigurable = '1' and checks EnvSpecific == 1.
					int value  = 0;
					if (data.isEnvSpecific()) {
						value = 1;
					}
					statement.bindLong(5, value);
					statement.bindString(6, data.getAppId());
					statement.bindString(7, data.getType());
					statement.bindString(8, data.getCategory());
					statement.bindString(9, data.getCategorySequence());
					statement.bindLong(10, data.getSequence());
					statement.bindLong(11, data.getMinValue());
					statement.bindLong(12, data.getMaxValue());
					statement.bindLong(13, data.getIncrement());
					statement.bindString(14, data.getDefaultValue());
					// The level argument lands in AccessLevel, and items lands in Options, which
					// getConfigControls hands to parseDropdownOptions.
					statement.bindString(15, data.getLevel());
					statement.bindDouble(16, data.getAppVersion());

					value =0;
					if (data.isUserConfigurable()){
						value = 1;
					}
					statement.bindLong(17, value);
					statement.bindString(18, data.getOnText());
					statement.bindString(19, data.getOffText());
					statement.bindString(20, data.getPromoLevel());
					statement.bindString(21, data.getItems());

					statement.execute();
					logMessage(config_items_insert_sql.toString() + data.toString(), null);
				}
				database.setTransactionSuccessful();
			} 

			catch (Exception ex) 
			{
				logMessage("Failed to Save Config Items  for App " + appID, ex);
			} 
			finally 
			{
				// Cleared even after a failure, so a failed batch must be staged again.
				configItems.clear();
				database.endTransaction();
				close();
			}
		}
	}

	/// <summary>
	/// Save config values version
	/// </summary>
	public void saveConfigValuesVersion(String appId, String version)
	{
		// Inserts or replaces the app's version row, which needToParseConfigFile reads later.
		// insertWithOnConflict reports failure by returning -1, which the check below logs.
		logMessage("Saving Config Values version for App " + appId, null);
		ContentValues values = new ContentValues();
		values.put("AppID", appId);
		values.put("Version", version);
		try 
		{
			this.openDatabase();
			long ret = database.insertWithOnConflict("ConfigValuesVersion", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);

			if (ret == -1)
			{
				logMessage("DB error happened in Inserting Config Value Version for App" + appId, null);
			}
		}
		catch (Exception ex) 
		{
			logMessage("Error Saving Config Values version for App " + appId, ex);
		} 
		finally 
		{
			this.close();
		}
	}

	/// <summary>
	/// Save Config values
	/// </summary>
	public void saveConfigValues(String appId) {

		// Writes the staged values with an empty OverrideUser, which marks them as non-user rows
		// that deleteOldValues removes on a version change.
		if (overrides != null && overrides.size() > 0) {
			logMessage(" Saving Config Values for App *** " + appId, null);
						
			StringBuffer config_values_insert_sql = new StringBuffer(" INSERT OR REPLACE INTO ")
				.append("ConfigValues")
				.append("(")
				.append("OrgUnit").append(",")
				.append("UserID").append(",")
				.append("ConfigID").append(",")
				.append("Value").append(",")
				.append("Environment").append(",")
				.append("AppID").append(",")
				.append("OverrideUser")
				.append(")")
				.append(" VALUES (?,?,?,?,?,?,?)");
	
			try 
			{
				openDatabase();
				SQLiteStatement statement = database.compileStatement(config_values_insert_sql.toString());
				database.beginTransaction();
				for (ConfigValueData data : overrides) 
				{
					statement.bindString(1, data.getOrgUnit());
					statement.bindString(2, data.getUserId());
					statement.bindString(3, data.getConfigId());
					statement.bindString(4, data.getValue());
					statement.bindString(5, data.getEnvironment());
					statement.bindString(6, data.getAppId());
					statement.bindString(7, "");
					statement.execute();
					logMessage(config_values_insert_sql.toString() + data.toString(), null);
				}
				database.setTransactionSuccessful();
			} 
			catch (Exception ex) 
			{
				logMessage("Failed to Save Config Values  for App " + appId, ex);
			} 			
			finally {
				// As in saveUserOverrides, the list is emptied whatever the outcome.
				overrides.clear();
				database.endTransaction();
				close();
			}
		}
	}
}
