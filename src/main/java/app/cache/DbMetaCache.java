/*
 * Keeps per-table database metadata in memory and persists it to LocalDbInfo.txt under the service
 * base URL: an encryption password, a base sync value, sync rules keyed by table and column, and a
 * name-to-version map. The public constructor loads the file, and the setters change only the
 * in-memory map until save is called. Each table is saved as one line of five groups split by
 * GROUP_SEPARATOR. The rule and version groups hold records split by RECORD_SEPARATOR, whose
 * fields are split by FIELD_SEPARATOR. The protected constructor instead builds the map from
 * "KEY+table...:value" lines and saves at once.
 */
package app.cache;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import app.core2.EncryptionHelper;
import session.ClientSession;
import util.ServiceRegistry;
import util.StringUtils;

/** Encapsulates a client-side cache of information about a SQLite database. */
public class DbMetaCache
{
	/**
	 * Three nested delimiters for a saved line: groups split a table's five parts, records split
	 * the items of a list group, and fields split the parts of one item.
	 */
	private static final char GROUP_SEPARATOR = '\u001d';
	private static final char RECORD_SEPARATOR = '\u001e';
	private static final char FIELD_SEPARATOR = '\u001f';

	public static class SyncEntry
	{
		private String table;
		private String column;
        private String value;
		/**
		 * A rule matches only when its table and column are both non-null and equal to the
		 * arguments, so a rule stored with a null table or column is never found by findSyncValue
		 * or updated by putSyncRule.
		 */
		private boolean matches(String table, String column)
		{
			if (this.table != null && this.table.equals(table))
				if (this.column != null && this.column.equals(column))
					return true;
			return false;
		}
		private SyncEntry(String table, String column, String value)
        {
            this.table = table; this.column = column; this.value = value;
        }
        /**
         * Takes fields 0 to 2 of a parsed record in the order table, column, value.
         */
        private SyncEntry(String[] elements)
        {
            this(elements[0], elements[1], elements[2]);
        }
	}
	public static class TableVersion
	{
		private String name;
		private int version;
		public String getName() { return name; }
		public int getVersion() { return version; }
		private TableVersion(String name, int version)
		{
			this.name = name; this.version = version;
		}
	}
	/**
	 * Maps a table name to its metadata; every insertion path uses the entry's own tableName as
	 * the key.
	 */
	private HashMap<String, TableMeta> tables = new HashMap<String, TableMeta>();

	/**
	 * Reads the saved file straight away; a missing file leaves the cache empty.
	 */
	public DbMetaCache(ClientSession session) { load(session); }

	private static final class TableMeta 
	{
		private String tableName;
		private String encPassword = "";
		private String syncValue = "";
		private ArrayList<SyncEntry> syncRules = new ArrayList<SyncEntry>();
		private HashMap<String, Integer> versions = new HashMap<String, Integer>();
		TableMeta(String name) { tableName = name; }
		/**
		 * Replaces the whole version map from comma-separated "name version" items, so "a 3,b 7"
		 * gives a→3 and b→7. An item that splitInto does not report as two parts, or whose number
		 * is not an integer, is skipped without error.
		 */
		private void parseVersions(String serialized)
		{
			versions.clear();
			String[] versionList = StringUtils.split(serialized, ',');
			String[] v = new String[2];
			for (int j = 0; j < versionList.length; j++)
			{
				if(StringUtils.splitInto(versionList[j], ' ', v) == 2)
				{
					try
					{
						int value = Integer.parseInt(v[1]);
						versions.put(v[0], value);
					}
					catch (Exception ex) { }
				}
			}
		}
		/**
		 * Splits a group into records and gives each record a fresh array of numParts fields, so
		 * fields that splitInto does not fill stay null.
		 */
		private static String[][] splitRecords(String lines, int numParts)
		{
			String[] records = StringUtils.split(lines, RECORD_SEPARATOR);
			String[][] result = new String[records.length][];
			for (int i = 0; i < records.length; i++) {
				String[] parts = result[i] = new String[numParts];
				StringUtils.splitInto(records[i], FIELD_SEPARATOR, parts);
			}
			return result;
		}
		/**
		 * Rebuilds one table from a saved line and returns null unless splitInto reports all five
		 * groups and the name is non-empty. An empty password or sync group keeps the "" default.
		 */
		private static TableMeta parse(String input, String key)
		{
			String[] a = new String[5];
			int c = StringUtils.splitInto(input, GROUP_SEPARATOR, a);
			if (c == a.length && a[0].length() > 0) 
			{
				TableMeta meta = new TableMeta(a[0]);
				if (a[1].length() > 0) meta.encPassword = a[1];
				if (a[2].length() > 0) meta.syncValue = a[2];
				if (a[3].length() > 0) 
				{
					// A record becomes a rule only when its third field, the value, is present.
					String[][] result = splitRecords(a[3], 3);
					for (int i = 0; i < result.length; i++)
						if (result[i][2] != null) 
							meta.syncRules.add(new SyncEntry(result[i]));
				}
		
				if (a[4].length() > 0) 
				{
					String[][] result = splitRecords(a[4], 2);
                    for (int i = 0; i < result.length; i++) {
                        String[] nv = result[i];
                        // A version record needs both a name and a number; a non-integer number
                        // drops only that record.
                        if (nv[0] != null && nv[1] != null) {
                            try {
                                int v = Integer.parseInt(nv[1]);
                                meta.versions.put(result[i][0], v);
                            } catch (Exception ex) { }
                        }
                    }
				}
				return meta;
			}
			return null;
		}
		/**
		 * Writes the groups in the order parse reads them and adds no line break, since save adds
		 * one after each table. A null rule field is written as an empty string.
		 */
		private void write(BufferedWriter writer, String key) throws IOException
		{
			// 1st: Table name
			// 2nd: Encryption password
			// 3rd: Synchronization value
			// 4th: Sync-rules array (record sep for rules, field sep for rule elems)
			// 5th: Table-version array (also record separated with field sep for name/version)
			writer.write(tableName); writer.write(GROUP_SEPARATOR);
			writer.write(encPassword); writer.write(GROUP_SEPARATOR);
			writer.write(syncValue); writer.write(GROUP_SEPARATOR);
			for (SyncEntry sr : syncRules) {
                String table = sr.table; writer.write(table == null ? "" : sr.table); 
				writer.write(FIELD_SEPARATOR);
                String column = sr.column; writer.write(column == null ? "" : sr.column); 
				writer.write(FIELD_SEPARATOR);
                String value = sr.value == null ? "" : sr.value; writer.write(value); 
				writer.write(RECORD_SEPARATOR);
            }
			// This separator closes the rules group, so a table with no rules still produces five
			// groups.
			writer.write(GROUP_SEPARATOR);
			for(HashMap.Entry<String, Integer> kv : versions.entrySet())
			{
				writer.write(kv.getKey()); writer.write(FIELD_SEPARATOR);
				writer.write(kv.getValue().toString()); writer.write(RECORD_SEPARATOR);
			}
		}
	}

	/**
	 * The file name is appended to the base URL text with no separator inserted between them.
	 */
	private File getDbInfoFile() { return new File(ServiceRegistry.baseUrl.getUrl() + "LocalDbInfo.txt"); }
	/**
	 * Returns the existing entry or adds an empty one, so every caller that goes through here
	 * creates a table that save will write out.
	 */
	private TableMeta getOrCreateTable(String name)
	{
		TableMeta table = tables.get(name);
		if (table == null) { table = new TableMeta(name); tables.put(name, table); }
		return table;
	}
	/**
	 * Parses each non-empty line into a table, skips lines that parse rejects, and lets a later
	 * line for the same name replace an earlier one. A read error stops the loop but keeps the
	 * tables already loaded, and it is reported through the session's logger when one is set.
	 */
	private void load(ClientSession session)
	{
		File file = getDbInfoFile();
		if (file.exists()) 
		{
			BufferedReader reader = null;
			try 
			{
				String key = EncryptionHelper.buildStaticKey();
				reader = new BufferedReader(new FileReader(file));
				String line; 
				while((line = reader.readLine()) != null)
				{
					if (line.length() > 0)
					{
						TableMeta meta = TableMeta.parse(line, key);
						if (meta != null) 
							tables.put(meta.tableName, meta);
					}
				}
			}
			catch (Exception ex)
			{
				SessionTracer tracer = session.logger;
				if (tracer != null) tracer.traceFormatted(
					SessionTracer.TraceCategory.File, "Error reading SQLite database meta-info.  %s", ex.toString());
			}
			finally
			{
				if (reader != null)
				{
					try { reader.close(); }
					catch (Exception ex) { ex.printStackTrace(); }
				}				
			}
				
		}
	}

	/**
	 * Builds the cache from lines such as "DBSYNC+orders+items+qty:42", which adds rule (items,
	 * qty, 42) to table orders. "DBSYNC+orders:5" sets that table's base sync value,
	 * "TABLE_VERS+orders:a 3,b 7" its versions and "LOCALDB_ENCPWD+orders:x" its password. The
	 * table is created before the key is checked, so an unrecognised key still adds an empty
	 * table.
	 */
	protected DbMetaCache(String[] lines, ClientSession session)
	{
		String[] a = new String[2];
		for (int i = 0; i < lines.length; i++) 
		{
			if(StringUtils.splitInto(lines[i], ':', a) == 2)
			{
				String[] b = StringUtils.split(a[0], '+');
				if (b.length >= 2) 
				{
					TableMeta meta = getOrCreateTable(b[1]);
					if ("LOCALDB_ENCPWD".equals(b[0])) meta.encPassword = a[1]; 
					else if ("DBSYNC".equals(b[0])) 
					{
						if (b.length == 4) meta.syncRules.add(new SyncEntry(b[2], b[3], a[1]));
						else meta.syncValue = a[1];
					}
					else if ("TABLE_VERS".equals(b[0])) meta.parseVersions(a[1]);
				}
			}
		}
		// Writes the imported data at once, so that the public constructor can load it later.
		if (tables.size() > 0) save(session);
	}

	/**
	 * Empties memory and deletes the file, so the next load starts from nothing.
	 */
	public void clear() 
	{ 
		tables.clear();
		File file = getDbInfoFile();
		if (file.exists()) file.delete();
	}

	/**
	 * The password and versions are kept, an unknown name is ignored, and the change stays in
	 * memory until save.
	 */
	public void resetSync(String tableName) 
	{ 
		TableMeta table = tables.get(tableName); 
		if (table != null) 
		{
			table.syncValue = "";
			table.syncRules.clear();
		}
	}

	/**
	 * Returns the value of the first rule matching table and column, otherwise the table's base
	 * sync value, or null for an unknown tableName. With base "5" and rule (items, qty, 42), the
	 * pair ("items", "qty") gives "42" and ("items", "price") gives "5".
	 */
	public String findSyncValue(String tableName, String table, String column) 
	{
		TableMeta meta = tables.get(tableName); 
		if (meta != null) 
		{
			String baseValue = meta.syncValue;
			for (SyncEntry se : meta.syncRules)
				if (se.matches(table, column)) 
					return se.value;
			return baseValue;
		}
		return null;
	}

	/**
	 * Unlike the lookups, this creates an entry for an unknown table and returns its "" password,
	 * and that entry is saved with the rest.
	 */
	public String getEncPassword(String tableName) 
	{ 
		TableMeta table = getOrCreateTable(tableName);
		return table.encPassword;
	}

	/**
	 * Returns null rather than an empty array for an unknown table; the order follows HashMap
	 * iteration.
	 */
	public TableVersion[] getTableVersions(String tableName)
	{
		TableVersion[] result = null;
		TableMeta table = tables.get(tableName);
		if (table != null)
		{
			result = new TableVersion[table.versions.size()];
			int i = 0;
			for(HashMap.Entry<String, Integer> kv : table.versions.entrySet())
				result[i++] = new TableVersion(kv.getKey(), kv.getValue());
		}
		return result;
	};
	/**
	 * Produces the "name version,..." format that parseVersions reads, for example "a 3,b 7".
	 * Returns "" when there are no versions.
	 */
	public String getTableVersionsText(String tableName)
	{
		TableVersion[] versions = getTableVersions(tableName);
		String result = "";
		if (versions != null && versions.length > 0)
		{	
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < versions.length; i++)
			{
				if (i > 0) builder.append(',');
				builder.append(versions[i].name); 
				builder.append(' ');
				builder.append(versions[i].version);
			}
			result = builder.toString();
		}
		return result;
	}
	
	/**
	 * String.matches treats syncTableName as a regular expression that must match the whole of a
	 * rule's table name. Removal goes through the iterator so the list can shrink during the loop.
	 */
	public void removeSyncRules(String tableName, String syncTableName) 
	{ 
		TableMeta table = tables.get(tableName);
		if (table != null) 
		{
			Iterator<SyncEntry> it = table.syncRules.iterator();
			while (it.hasNext()) 
			{
				SyncEntry rule = it.next();
				if (rule.table != null && rule.table.matches(syncTableName)) it.remove();
			}
		}
	}

	/**
	 * Overwrites the file with one line per table, or deletes it when there are no tables. Errors
	 * go to the session's logger when one is set, and the finally block closes the writer, which
	 * flushes its buffer.
	 */
	public void save(ClientSession session)
	{
		File file = getDbInfoFile();
		if (tables.size() > 0)
		{
			BufferedWriter writer = null;
			try 
			{
				String key = EncryptionHelper.buildStaticKey();
				writer = new BufferedWriter(new FileWriter(file, false));
				for (HashMap.Entry<String, TableMeta> kv: tables.entrySet()) 
				{
					kv.getValue().write(writer, key);
					writer.newLine();
				}
			}
			catch (Exception ex)
			{
				SessionTracer tracer = session.logger;
				if (tracer != null) tracer.traceFormatted(
					SessionTracer.TraceCategory.File, "Error saving SQLite database meta-info.  %s",
					ex.toString());
			}
			finally 
			{
				if (writer != null) 
				{
					try { writer.close(); }
					catch (Exception ex) { ex.printStackTrace(); }
				}
			}
		}
		else file.delete();
	}

	public void setSyncValue(String tableName, String value)
	{ 
		TableMeta table = getOrCreateTable(tableName); table.syncValue = value; 
	}	
	
	/**
	 * Updates the value of the first rule with the same table and column, or appends a new one;
	 * the table's other settings are kept.
	 */
	public void putSyncRule(String tableName, String synctable, String synccolumn, String value) 
	{
		TableMeta meta = getOrCreateTable(tableName);
		boolean found = false;
		for (SyncEntry rule : meta.syncRules)
		{
			// If key exists, then update it
			if (rule.matches(synctable, synccolumn)) 
			{
				rule.value = value;
				found = true;
				break;
			}
		}
		if (!found) meta.syncRules.add(new SyncEntry(synctable, synccolumn, value));
	}

	public void setEncPassword(String tableName, String value)
	{
		TableMeta meta = getOrCreateTable(tableName);
		meta.encPassword = value;
	}

	/**
	 * Replaces rather than merges the version map, using the format parseVersions accepts.
	 */
	public void setTableVersions(String tableName, String tableVersions)
	{
		TableMeta meta = getOrCreateTable(tableName);
		meta.parseVersions(tableVersions);
	}

}
