package app.cache;

import util.ServiceRegistry;
import util.StringUtils;
import session.ClientSession;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class manages the list of database schema names cached on the device.
 *
 * The names are loaded from a file when the object is constructed and kept in
 * memory.
 */
public final class SchemaCache {

	/**
	 * Shared by every instance. Each construction loads the file into this same map again, and put
	 * replaces any entry of the same name with a fresh DbSchemaCache.
	 */
	private static HashMap<String, DbSchemaCache> schemaMap = new HashMap<String, DbSchemaCache>();

	private ClientSession app;

	/** Constructor */
	public SchemaCache(ClientSession app) {
		this.app = app;
		loadCache();
	}

	/**
	 * If the schema is known it is removed, reset and refreshed; otherwise it
	 * is added.
	 *
	 * @param name
	 *            the schema name
	 */
	public static void toggleSchema(String name) {
		DbSchemaCache cache;

		// A known name is taken out and not put back. Only its cache object is reset and
		// refreshed, and the next call with that name adds a new entry.
		cache = schemaMap.remove(name);
		if (cache != null) {
			cache.clear();
			cache.save();
		} else {
			cache = new DbSchemaCache(name);
			schemaMap.put(name, cache);
		}
	}

	private File schemaFile() {
		// The base path is joined without a separator, so it must already end with one.
		return new File(ServiceRegistry.baseUrl.getUrl() + "DBSchemaList.txt");
	}

	/**
	 * Load the schema names from the cache file into the map.
	 */
	private void loadCache() {
		BufferedReader reader = null;
		ArrayList<String> names;
		File listFile;

		names = new ArrayList<String>();
		try {
			listFile = schemaFile();
			if (!listFile.exists()) {
				if (app != null)
					app.logger.traceFormatted(SessionTracer.TraceCategory.File, "No cached data for DBSchema .  %s", listFile.getAbsolutePath());
			} else {
				reader = new BufferedReader(new FileReader(schemaFile()));
				String name = reader.readLine();
				if (name != null) {
					// A first line made only of digits is skipped. Later lines are kept even if
					// they are digits.
					if ((name.length() > 0) && (!StringUtils.isDigits(name)))
						names.add(name);

					while ((name = reader.readLine()) != null) {
						if (name.length() > 0)
							names.add(name);
					}
				}
			}
		} catch (Exception exc) {
			if (app != null)
				app.logger.traceFormatted(SessionTracer.TraceCategory.File, "Error reading ScriptList cached data.  %s", exc.toString());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch(Exception ex) {}
			}
		}

		// The map is filled only after the reader is closed. If reading fails midway, the names
		// read so far are still added.
		for (String name : names) {
			DbSchemaCache schema;
			schema = new DbSchemaCache(name);
			schemaMap.put(name, schema);
		}
	}

	/** Save the schema names to the cache file. */
	private void saveCache() {
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(schemaFile(), false));
			// One name per line, in HashMap iteration order, so line order is not kept between
			// saves.
			for (java.util.Map.Entry<String, DbSchemaCache> entry : schemaMap.entrySet()) {
				DbSchemaCache schema;
				schema = entry.getValue();
				writer.write(schema.getPath());
				writer.newLine();
			}
		} catch (Exception exc) {
			if (app != null)
				app.logger.traceFormatted(SessionTracer.TraceCategory.File, "Error writing DBSchema cached data.  %s", exc.toString());
		} finally {
			if (writer != null) {
				try {
					writer.flush();
					writer.close();
				} catch(Exception ex) {}
			}
		}
	}

	/**
	 * Attach a listener to the named schema, adding the schema if it is not
	 * known yet.
	 *
	 * @param name
	 *            the schema name
	 * @param listener
	 *            the listener to attach
	 */
	public void addListener(String name, TableSchema listener) {
		DbSchemaCache cache;
		cache = schemaMap.get(name);
		if (cache == null) {
			cache = new DbSchemaCache(name);
			schemaMap.put(name, cache);
		}
		cache.addItem(listener);
	}

	/**
	 * Return the listeners attached to the given schema.
	 *
	 * @param schname
	 *            the schema name
	 * @return An array of listeners or null
	 */
	public TableSchema[] getListeners(String schname) {
		DbSchemaCache cache;
		cache = schemaMap.get(schname);
		if (cache != null)
			return cache.getItems();
		// Null, not an empty array, when the schema is unknown.
		return null;
	}

	public void refreshSchema(String name) {
		DbSchemaCache cache;
		cache = schemaMap.get(name);
		if (cache != null)
			cache.save();
	}

	public void invalidateSchema(String name) {
		DbSchemaCache cache;
		cache = schemaMap.get(name);
		if (cache != null) {
			cache.deleteFile();
			// The file is rewritten only after an invalidate.
			saveCache();
		}
	}

}
