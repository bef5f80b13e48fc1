/*
 * Defines the SQLite schema for stored configuration and lets SQLiteOpenHelper build it: onCreate
 * runs createTables on first open, and onUpgrade drops all three tables and recreates them empty
 * when DATABASE_VERSION rises. ConfigItems holds item definitions, ConfigValues holds values tied
 * to users, org units and environments, and ConfigValuesVersion keeps one version string per
 * AppID.
 */
package app.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brinetia.mobileclient.appmain.AppMain;

import util.ServiceRegistry;

import app.cache.SessionTracer;

/**
 * ConfigDatabaseHelper creates the configuration tables in the SQLite database
 **/
public class ConfigDatabaseHelper extends SQLiteOpenHelper
{

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which
	 * discards every stored config row.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String DATABASE_NAME = "configuration.db";

	public ConfigDatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * IF EXISTS lets dropTables run on a database where some of these tables were never created.
	 */
	private String TABLE_DROP(String tabelName)
	{
		return "DROP TABLE IF EXISTS " + tabelName;
	}

	private String createConfigItemsTableSql()
	{
		// SQLite treats NULLs as distinct in a UNIQUE constraint, so two rows with the same
		// ConfigID and a null AppID, Environment or PromoLevel are both accepted.
		return "CREATE TABLE IF NOT EXISTS " + "ConfigItems" + " ("
		  + "ConfigID" + " text not null, "
		  + "AppID" + " text, "
		  + "Environment" + " text, "
		  + "EnvSpecific" + " boolean not null, "
		  + "AppVersion" + " double not null, "
		  + "MinValue" + " integer not null, "
		  + "MaxValue" + " integer not null, "
		  + "Increment" + " integer not null, "
		  + "DefaultValue" + " text not null, "
		  + "OnText" + " text, "
		  + "OffText" + " text, "
		  + "CategoryName" + " text not null, "
		  + "CategorySequence" + " integer not null, "
		  + "Description" + " text, "
		  + "ControlType" + " text not null, "
		  + "HelpText" + " text, "
		  + "ItemSequence" + " integer not null, "
		  + "UserConfigurable" +" boolean not null, "
		  + "PromoLevel" +" text, "
		  + "AccessLevel" +" text not null, "
		  + "Options" +" text  ,"

		  + "UNIQUE (ConfigID,AppID,Environment,PromoLevel)); ";

	}

	private String createConfigValuesTableSql()
	{
		// This table has no key or UNIQUE constraint, so repeated rows for the same ConfigID are
		// accepted.
		return "CREATE TABLE IF NOT EXISTS " + "ConfigValues" + "("
		  + "ConfigID" + " text not null, "
		  + "AppID" + " text, "
		  + "UserID" + " text, "
		  + "Environment" + " text, "
		  + "OrgUnit" + " text, "
		  + "OverrideUser" + " text, "

		  + "Value" + " text)";

	}
	
	private String createConfigValuesVersionTableSql()
	{
		return "CREATE TABLE IF NOT EXISTS " + "ConfigValuesVersion" + "("
		  + "AppID" + " text not null unique, "
          + "Version" + " text ); ";
	}
	
	

	/**
	 * Adds the ConfigItems, ConfigValues and ConfigValuesVersion tables to the SQLite database
	 **/
	public void createTables(SQLiteDatabase db)
	{
		db.execSQL(createConfigItemsTableSql());
		db.execSQL(createConfigValuesTableSql());
		db.execSQL(createConfigValuesVersionTableSql());
	}
	public void dropTables (SQLiteDatabase db)
	{
		db.execSQL(TABLE_DROP("ConfigItems"));
		 db.execSQL(TABLE_DROP("ConfigValues"));
		 db.execSQL(TABLE_DROP("ConfigValuesVersion"));
	}
	@Override
	public void onCreate(SQLiteDatabase db)
	{
	
		
		AppMain.controller.logger.trace(SessionTracer.TraceCategory.Operations, "AppConfigSQLiteOpenHelper creating database  table");
		ServiceRegistry.logger.logError(3, " creating database  table --------",null);
		
		// Exceptions are logged and swallowed, so opening the database still succeeds even if a
		// table was not created.
		try {
		createTables(db);
		
		} catch (Exception e)
		{
			ServiceRegistry.logger.logError(3, " creating database  table --------",e);
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	 // Dropping first is needed because the CREATE statements use IF NOT EXISTS and would
	 // otherwise leave the old schema in place.
	 dropTables( db) ;
	 createTables( db);

	}
}
