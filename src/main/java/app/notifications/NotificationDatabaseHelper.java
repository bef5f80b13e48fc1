package app.notifications;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns a single-table SQLite file at schema version 1.
 */
public class NotificationDatabaseHelper extends SQLiteOpenHelper
{
	public NotificationDatabaseHelper(Context context)
	{
		// Raising this version runs onUpgrade, which drops and recreates the table, so every
		// stored message is lost.
		super(context, "notificationmessages.db", null, 1);
	}

	private String buildCreateTableSql()
	{
		/* create table notificationmessages(_id text primary key, userid text not null, sender text not null,
		 *  subject text not null, text text not null, time long not null,
		 * status text not null, highpriority number not null, appname text , appdata text ,
		 * promolevel text , environment text )
		 * 
		 */
		
		StringBuilder sql = new StringBuilder();
		// SQLite maps "long" and "number" to numeric affinity. Because _id is the text primary
		// key, a repeated server id conflicts instead of adding a row.
		sql.append("create table ").append("notificationmessages").append("(");
		sql.append("_id").append(" text primary key, ");
		sql.append("userid").append(" text not null, "); // identifies the user to the messages received
		sql.append("sender").append(" text not null, ");
		sql.append("subject").append(" text not null, ");
		sql.append("text").append(" text not null, ");
		sql.append("time").append(" long not null, ");
		sql.append("status").append(" text not null, ");
		sql.append("highpriority").append(" number not null, ");
		sql.append("appname").append(" text , ");
		sql.append("appdata").append(" text ,");
		sql.append("promolevel").append(" text ,");
		sql.append("environment").append(" text );");
		return sql.toString();
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		System.out.println(" creating database  table --------");
		// Dropping first lets this also run on a file that already has the table.
		db.execSQL("DROP TABLE IF EXISTS  notificationmessages");
		db.execSQL(buildCreateTableSql());			// create the Message table
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		/* called when the version passed to the constructor is higher than the database's */
		db.execSQL("DROP TABLE IF EXISTS  notificationmessages");
		db.execSQL(buildCreateTableSql());			// create the Message table
	}
}
