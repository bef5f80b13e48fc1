/*
 * Adapts an Android Cursor to the ConfigSource reading interface, fetching values by column index
 * from the current row.
 */
package app.core2;

import android.database.Cursor;

import app.client.ConfigSource;

/*
 * Wraps a database cursor; values are read by column index.
 */
public class CursorWrapper extends ConfigSource
{
	Cursor cursor;
	
	public CursorWrapper (Cursor cursor)
	{
		this.cursor = cursor;
	}

	@Override
	public void moveToFirst () { cursor.moveToFirst(); }
	@Override
	public void close () { cursor.close(); }
	@Override
	public Boolean findBoolean (int index)
	{
		if (isNull(index))
			return null;

		// Only the exact text "1" is true; "0", "true" or any other text gives false, and SQL NULL
		// gives null.
		return ("1".equals(cursor.getString(index)));
	}

	@Override
	public int getColumnCount () { return cursor.getColumnCount(); }

	@Override
	public Double findDouble (int index)
	{
		if (isNull(index))
			return null;
		else
			return cursor.getDouble(index);
	}

	@Override
	public Integer findInteger (int index)
	{
		// SQL NULL yields a null Integer instead of a number.
		if (isNull(index))
			return null;
		else
			return cursor.getInt(index);
	}

	@Override
	public int getRowCount () { return cursor.getCount(); }
	@Override
	public String findString (int index) { return cursor.getString(index); }
	/**
	 * Moves the cursor to the first row as a side effect and reports whether any row exists.
	 */
	@Override
	public boolean isEnabled () { return cursor.moveToFirst(); }
	@Override
	public boolean moveToPosition (int position) { return cursor.moveToPosition(position); }
	
	public boolean isNull (int index) { return cursor.isNull(index); }
}
