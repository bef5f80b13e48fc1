package app.cache;

import com.brinetia.mobileclient.appmain.AppMain;
import util.ServiceRegistry;
import util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

/**
 * Handle table version and column info.
 */
public final class DbSchemaCache {
	// schema info is storeed in an array list
	private ArrayList<TableSchema> entries;
	private String path;

	/**
	 * Constructor.
	 * @param path the cache name.
	 */
	public DbSchemaCache(String path) {
		this.path = path;
		load();
	}

	/**
	 * A record cut short at the end of the file arrives with nulls and is dropped. A version that
	 * is not all digits also drops the record.
	 */
	private void addEntry(String name, String versionStr, String columns) {
		// skip invalid entry
		if (name == null || versionStr == null || columns == null)
			return;
		
		if (versionStr.length() != 0 && StringUtils.isDigits(versionStr)) { 
				// A digit string beyond int range makes parseInt throw. load() then stops with the
				// records read so far.
				int version = Integer.parseInt(versionStr); 

				// move entry to list
				TableSchema item = new TableSchema(name, version, columns);
				entries.add(item);
		}
	}	
	
	private File getFile()
	{
		// Path is appended to the base path with no separator added.
		return new File(ServiceRegistry.baseUrl.getUrl() + path);
	}
	
	
	/*
	 * Load cached schema entries.
	 */
	private void load()
	{
		// start with an empty list and load the data again
		entries = new ArrayList<TableSchema>();

		File file = getFile();
		if (file.exists())
		{
			BufferedReader in = null;
			try
			{
				in = new BufferedReader(new FileReader(file));
				String line = in.readLine();
				if (line != null) {
					
					 String name = null; 
					 // if first line is numeric, skip it
					 if (StringUtils.isDigits(line))
						 name = in.readLine();
					 else 
						 name = line;

					 String version = in.readLine();
					 String cols = in.readLine();
					 
					 addEntry(name, version, cols);

					// loop and process each entry					 
					while ((line = in.readLine()) != null)
					{
						name = line;
						version = in.readLine();
						cols = in.readLine();
						
						addEntry(name, version, cols);
					}
				}
			}
			catch (Exception ex)
			{
				// ignore exception for now
				AppMain.controller.logger.traceFormatted(SessionTracer.TraceCategory.File, "Error reading DBSchema cached data.  %s", ex.toString());
			}
			finally
			{
				if (in != null) {
					try { in.close(); } catch (Exception ignoreEx) { }
				}
			}			
		}
	}
	
	/**
	 * Add schema entry to this cache.
	 * @param entry the schema info.
	 */
	protected void addItem(TableSchema entry)
	{
		entries.add(entry);
	}
	
	/**
	 * Clear all existing entries. 
	 */
	protected void clear() {
		entries.clear();
	}

	/**
	 * Delete this cache file.
	 */
	public void deleteFile()
	{
		getFile().delete();
	}
	
	/**
	 * Return table schema for this cache.
	 */
	protected TableSchema[] getItems()
	{
		// Returns a new array on each call, so callers cannot resize the list. The TableSchema
		// objects themselves are shared.
		TableSchema[] items = new TableSchema[entries.size()];
		entries.toArray(items);
		
		return items;
	}
	
	public String getPath() {
		return path;
	}
	
	/**
	 * Save this cache to the file.
	 */
	protected void save()
	{
		// No leading count line is written, and the parent directory is assumed to exist. Column
		// text holding a line break would shift every later record.
		BufferedWriter out = null;
		try
		{
			out = new BufferedWriter(new FileWriter(getFile(), false));
			
			// loop through each item and writing to disk
			for (TableSchema item : entries) {					
				out.write(item.getName());
				out.newLine();
				
				out.write(Integer.toString(item.getVersion()));
				out.newLine();
				
				out.write(item.getColumnsText());
				out.newLine();
			}
		}
		catch (Exception ex)
		{
			// ignore exception for now
			AppMain.controller.logger.traceFormatted(SessionTracer.TraceCategory.File, "Error writing DBSchema cached data.  %s", ex.toString());
		}
		finally
		{
			if (out != null) {
				try { out.flush(); out.close(); } catch (Exception ignoreEx) { }				
			}
		}
	}	
}
