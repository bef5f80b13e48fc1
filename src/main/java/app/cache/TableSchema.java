/*
 * Holds one table's name, version and column list as raw comma text, and parses that text into
 * typed column definitions only when they are first asked for.
 */
package app.cache;

import util.StringUtils;

import java.util.ArrayList;

public class TableSchema {
	private String name;
	private int version;
	private String columnsText;
	private ColumnDef[] columns;
	
	public TableSchema(String name, int version, String columnsText) {
		this.name = name;
		this.version = version;
		this.columnsText = columnsText;
		this.columns = null;
	}
	
    public static class ColumnDef {
    	// column name
        private String name;
        
        // column type
        private ColumnType type;
        
        /**
         * Return column name.
         */
        public String getName() { 
        	return name; 
        }

        /**
         * Return column type.
         */
        public ColumnType getType() { 
        	return type; 
        }
        
        private ColumnDef(String name, ColumnType type) {
        	this.name = name;
        	this.type = type;
        }
    }
    
    public enum ColumnType {
		Char, VarChar, Integer, Bit, Decimal, DateTime;
		
		/**
		 * Matches the exact constant name, case included; an unknown or null name gives VarChar,
		 * so "integer" gives VarChar while "Integer" gives Integer.
		 */
		public static ColumnType fromName(String name) {
			ColumnType type = VarChar;
			
			ColumnType[] types = ColumnType.values();
			for (int idx = 0; idx < types.length; idx++) {
				if (types[idx].name().equals(name)) {
					type = types[idx];
					break;
				}
			}
			
			return type;
		}
	}

    /**
     * Return columns in this schema.
     */
    public ColumnDef[] getColumns() 
    {
    	// The parsed array is built once, and later calls return that same array.
    	if (columns == null) {
    		if (columnsText == null || columnsText.length() == 0) {
    			columns = new ColumnDef[0];
    		}
    		else {
    			// parse columns and column types
    			ArrayList<ColumnDef> al = new ArrayList<ColumnDef>();
    			String[] parts = StringUtils.split(columnsText, ',');
    			// The text alternates name and type, so "Id,Integer,Note,Text" gives Id as Integer
    			// and Note as VarChar; a trailing name without a type is dropped.
    			for (int idx = 0; idx < parts.length - 1; idx += 2) {
    				al.add(new ColumnDef(parts[idx], ColumnType.fromName(parts[idx+1])));
    			}
    			columns = new ColumnDef[al.size()];
    			al.toArray(columns);
    		}
    	}
    	
        return columns; 
    }

    protected String getColumnsText() {
    	return columnsText;
    }

    /**
     * Return the name of this table.
     */
    public String getName() { 
    	return name; 
    }
    
    public int getVersion() { 
    	return version; 
    }
}
