/*
 * Runs SQLite statements against a database file on a background AsyncTask and exposes the rows of
 * the last SELECT as a datasource. executeQuery and loadData start a QueryTask, which resolves the
 * source name to a file path and opens the database. It then either copies a SELECT cursor into a
 * list of column-name maps or runs any other statement in a transaction. onPostExecute, on the UI
 * thread, replaces the rows only when a result list came back, then always fires query completion;
 * errors are reported separately through notifyQueryError. getItemInfo takes zero-based indexes,
 * while getItemProperty takes one-based ones.
 */
package app.datasource;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import app.util2.FileUtils;
import app.util2.Logger;
import com.obsavio.android.container.RootView;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqlDataSourceProvider extends BaseDataSourceProvider {

	/**
	 * Null until the first SELECT completes, and getResultCount reports 0 in the meantime.
	 */
	private List<Map<String, String>> rows = null;
	private RootView container;
	
	public SqlDataSourceProvider(DataSource source) {
		super(source);
	}
		
	@Override
	public void executeQuery(RootView container, String name, String data) {
		loadData(container, name, data, false);

	}

	@Override
	public Map<String, String> getItemInfo(int index) {
		//Zero-based result indexes.
		if(this.rows == null || index >= this.rows.size()) { 
			return null;
		}else{
			Map<String, String> retVal = this.rows.get(index);
			//Add the count of rows and current index to the provider.
			retVal.put("dataSourceResultCount", String.valueOf(getResultCount()));
			retVal.put("dataSourceIndex", String.valueOf(index + 1));
			return retVal;
		}
	}
	
	@Override
	public String getItemProperty(String name, int index) {
		// Locks the list that is current on entry; setRows installs a new list rather than
		// changing this one.
		List<Map<String, String>> rows = this.rows;
		if(rows == null) return null;
		synchronized (rows) {
			// One-based: with three rows, index 3 reads rows.get(2) and index 4 returns null.
			if(this.rows == null || index > this.rows.size()) return null;
			Map<String, String> item = this.rows.get(index-1);
			//Add the count of rows and current index to the provider; the index here is already one-based.
			item.put("dataSourceResultCount", String.valueOf(getResultCount()));
			item.put("dataSourceIndex", String.valueOf(index));
			return item.get(name);
		}
	}

	@Override
	public void clear() {
		
	}

	@Override
	public int getResultCount() {
		return rows == null ? 0 : rows.size();
	}

	@Override
	public void setOption(String option, String value) {
		
		
	}

	@Override
	public List<Object> getRequests() {
		// Builds a new list, so later setRows calls do not change what the caller holds, though
		// the row maps themselves are shared.
		List<Object> results = new ArrayList<Object>();
		if(rows != null && !rows.isEmpty()) {
			synchronized (rows) {
				for(Map<String, String> row : rows) {
					results.add(row);
				}
			}			
		}
		return results;
	}

	@Override
	public void setInteractionResponse(String responseData) {
		
	}
	
	@Override
	public void loadData(RootView container, String name, String data, boolean loadOnly) {
		this.container = container;
		if(loadOnly) {
			// Only query-driven loading is supported, and loadOnly requests are rejected.
			throw new UnsupportedOperationException("SQLite data sources do not support setting the 'data' attribute.");
		}
		// The statement runs asynchronously, so no rows are available when this returns;
		// completion is signalled through the context.
		new QueryTask(name, false).execute(data);
	}
	
	/**
	 * Turns every cursor row into a map of column name to string value and closes the cursor; a
	 * null cursor gives null. For columns (id, name), each row becomes {id=..., name=...}.
	 */
	List<Object> cursorToList(Cursor cursor) {
		if(cursor == null) return null;
		List<Object> retVal = new ArrayList<Object>();
		synchronized (retVal) {
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				Map<String, String> row = new HashMap<String, String>();
				for(int i = 0; i < cursor.getColumnCount(); i++) {
					row.put(cursor.getColumnName(i), cursor.getString(i));
				}
				retVal.add(row);
				cursor.moveToNext();
			}			
		}
		cursor.close();
		return retVal;
	}
	
	/**
	 * Keeps only Map rows and, within them, only pairs whose key and value are both Strings; a SQL
	 * NULL column, read as a null string, is therefore dropped from its row.
	 */
	public void setRows(List<Object> rows) {
		this.rows = new ArrayList<Map<String, String>>();
		synchronized (this.rows) {
			for(Object row : rows) {
				if(row instanceof Map) {
					Map<?,?> irow = (Map<?,?>)row;
					Map<String, String> normalizedRow = new HashMap<String, String>();
					for(Object key : irow.keySet()) {
						Object value = irow.get(key);
						if(key instanceof String && value instanceof String) {
							normalizedRow.put((String)key, (String)value);
						}
					}
					this.rows.add(normalizedRow);
				}				
			}			
		}
	}
	
	private static void closeQuietly(Closeable stream) {
		if(stream == null) return;
		try {
			stream.close();
		} catch(IOException e) {
			Logger.warn(SqlDataSourceProvider.class.getSimpleName(), 
					"There was an error closing a stream: " + e.getMessage());
		}
	}
	
	private class QueryTask extends AsyncTask<String, Void, List<Object>> {
		String sourcePath;
		final boolean transactional;
		
		public QueryTask(String name, boolean transactional) {
			sourcePath = name;
			this.transactional = transactional;
		}
		
		private String resolveDatabasePath(String name) throws FileNotFoundException {
			if(name.startsWith("res://")) {
				//This is a resource. Copy whole database file to cache, and return the cached path.
				InputStream fin = FileUtils.getInstance().openResource(name, container);
				String cachedPath = "res_database_" + FileUtils.getResourceName(name);
				cachedPath = FileUtils.getInstance().getStorage().getCacheFolder().getDirectory().getAbsolutePath() + "/" + cachedPath;
				OutputStream fout;
				File cachedFile = new File(cachedPath);
				Long originalModified = FileUtils.getInstance().getModifiedTime(name, container);
				Long copyCachedModified = FileUtils.getInstance().getModifiedTime(cachedPath, container);
				boolean outOfDate = false;
				//If the original is newer, then we need to overwrite the cached copy.
				if(originalModified != null && copyCachedModified != null) {
					if(originalModified > copyCachedModified) outOfDate = true;
				}
				try {
					if(!cachedFile.exists() || outOfDate) {
						fout = new FileOutputStream(cachedFile);
						try {
							// A failed copy deletes the partial file, so the next query finds no
							// cached file and copies again.
							if(!FileUtils.copyStream(fin, fout)) cachedFile.delete();
						} finally {
							closeQuietly(fout);
						}
					}
				} finally {
					closeQuietly(fin);
				}
				name = cachedPath;
			}else if(name.startsWith("sql://")) {
				//Path is relative to the local SQLite collection.
				name = name.substring("sql://".length());
				name = FileUtils.getInstance().getStorage().getCacheFolder().getDirectory().getAbsolutePath() + "/" + name;
			}else{
				//The path is relative to the application root folder.
				name = FileUtils.getInstance().getRootPath() + name;
			}
			return name;
		}
		
		@Override
		protected List<Object> doInBackground(String... queries) {
			int openFlags = 0;			
			for(String query : queries) {
				Logger.debug(SqlDataSourceProvider.class.getSimpleName(), String.format("Executing query %s on source %s.", query, sourcePath));
				boolean isReadOperation = false;
				// A null name falls back to the context's current source; if there is none, the
				// task yields null and the rows stay unchanged.
				if(sourcePath == null) {
					sourcePath = context.getSource();
					if(sourcePath == null) return null;
				}
				// The prefix picks the open flags: "res" sources skip localized collators, "sql"
				// sources are created if missing, and other sources use 0, which opens read-write
				// without creating the file.
				if(sourcePath.startsWith("res")) {
					openFlags = SQLiteDatabase.NO_LOCALIZED_COLLATORS;
				}else if(sourcePath.startsWith("sql")) {
					openFlags = SQLiteDatabase.CREATE_IF_NECESSARY;
				}
				SQLiteDatabase database = null;
				try {
					database = SQLiteDatabase.openDatabase(resolveDatabasePath(sourcePath), null, openFlags);
					// A statement is a read only if it starts with SELECT after trimming, in any
					// case; " select * from t" returns rows, while other statements, including
					// WITH queries, run through execSQL.
					isReadOperation = query.trim().toUpperCase().startsWith("SELECT");					
					
					if(isReadOperation) {
						Cursor cursor = database.rawQuery(query, new String[0]);
						Logger.info(SqlDataSourceProvider.class.getSimpleName(), "Query " + query + " returned " + cursor.getCount() + " rows.");
						// The cursor is copied here because this must happen while the database is
						// still open; the finally block closes the database on return.
						return cursorToList(cursor);
					}else{
						database.beginTransaction();
						Logger.verbose(SqlDataSourceProvider.class.getSimpleName(), "SQLite database " + sourcePath + " executing query " + query);
						database.execSQL(query);
						// Marking success makes the endTransaction call in finally commit; if
						// execSQL throws, the transaction ends unmarked and the change is rolled
						// back.
						database.setTransactionSuccessful();
						//If we get here, we've finished here.
						return null;
					}		
				} catch (FileNotFoundException e) {
					// Each failure is reported and the loop moves on to the next query; any query
					// that succeeds returns at once, so later queries run only after failures.
					String msg = String.format("Database file not found: %s", sourcePath);
					Logger.errorFormat(SqlDataSourceProvider.class.getSimpleName(), msg, e);
					context.notifyQueryError(msg);
				} catch(SQLiteException e) {
					String msg = String.format("SQLite exception while performing query on source %s: %s.", sourcePath, e.getMessage());
					Logger.errorFormat(SqlDataSourceProvider.class.getSimpleName(), msg, e);
					context.notifyQueryError(msg);
				} catch (IOException e) {
					String msg = String.format("Couldn't find database source: %s.  Error: %s", sourcePath, e.getMessage());
					Logger.errorFormat(SqlDataSourceProvider.class.getSimpleName(), msg, e);
					context.notifyQueryError(msg);
				} finally {
					if(database != null) {
						// Only writes opened a transaction, so only they end one; failures while
						// ending or closing are logged, not rethrown.
						if(!isReadOperation) {							
							try {
								database.endTransaction();						
							}catch(Exception e) {
								Logger.warn(SqlDataSourceProvider.class.getSimpleName(), 
										"There was an error ending the transaction: " + e.getMessage());
							}
						}
						try {
							database.close();						
						}catch(Exception e) {
							Logger.warn(SqlDataSourceProvider.class.getSimpleName(), 
									"There was also an error closing the database: " + e.getMessage());
						}
					}					
				}
				
			}
			return null;
			
		}
		
		@Override
		public void onPostExecute(List<Object> result) {
			// A null result, whether from a write, a missing source or an error, leaves the
			// previous rows in place.
			if(result != null) {
				//We assume it is a result set.
				setRows(result);
			}
			context.fireQueryComplete();
		}
		
	}

}
