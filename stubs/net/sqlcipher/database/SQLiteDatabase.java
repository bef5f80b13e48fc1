// Stand-in for SQLCipher for Android (net.sqlcipher.database.SQLiteDatabase). The SQLCipher native
// library does not load here, so this hands every call on to android.database.sqlite.SQLiteDatabase:
// the files are plain SQLite and the password is not used. An ATTACH ... KEY statement attaches
// without the key, and sqlcipher_export('name') copies the main database's tables into the
// attached one, as SQLCipher does.
package net.sqlcipher.database;

import android.content.Context;
import android.database.CursorWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;

    private static final Pattern ATTACH_KEY = Pattern.compile("(?is)^(\\s*ATTACH\\s+DATABASE\\s+.+?\\s+AS\\s+\\S+?)\\s+KEY\\s+.*?;?\\s*$");
    private static final Pattern EXPORT = Pattern.compile("(?is)^\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'([^']+)'\\s*\\)\\s*;?\\s*$");

    /** The factory SQLCipher builds cursors with; only null is passed here. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native library here; plain SQLite needs nothing. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        try {
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(db.compileStatement(sql));
    }

    public net.sqlcipher.Cursor rawQuery(String sql, String[] selectionArgs) {
        return new CipherCursor(db.rawQuery(sql, selectionArgs));
    }

    public void rawExecSQL(String sql) {
        Matcher export = EXPORT.matcher(sql);
        if (export.matches()) {
            exportTo(export.group(1));
            return;
        }
        Matcher attach = ATTACH_KEY.matcher(sql);
        db.execSQL(attach.matches() ? attach.group(1) : sql);
    }

    private void exportTo(String target) {
        List<String[]> tables = new ArrayList<>();
        android.database.Cursor c = db.rawQuery(
                "SELECT name, sql FROM main.sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND sql IS NOT NULL", null);
        try {
            while (c.moveToNext()) {
                tables.add(new String[]{c.getString(0), c.getString(1)});
            }
        } finally {
            c.close();
        }
        for (String[] table : tables) {
            String quotedName = "\"" + table[0].replace("\"", "\"\"") + "\"";
            // The CREATE statement names the table after its keyword; recreate it in the target schema.
            String create = table[1].replaceFirst("(?i)^\\s*CREATE\\s+TABLE\\s+(IF\\s+NOT\\s+EXISTS\\s+)?(\"[^\"]+\"|\\[[^\\]]+\\]|`[^`]+`|\\S+?)(\\s*\\()",
                    "CREATE TABLE " + target + "." + Matcher.quoteReplacement(quotedName) + "$3");
            db.execSQL(create);
            db.execSQL("INSERT INTO " + target + "." + quotedName + " SELECT * FROM main." + quotedName);
        }
        c = db.rawQuery("SELECT sql FROM main.sqlite_master WHERE type = 'index' AND sql IS NOT NULL", null);
        try {
            while (c.moveToNext()) {
                String index = c.getString(0).replaceFirst("(?i)^\\s*CREATE\\s+(UNIQUE\\s+)?INDEX\\s+(IF\\s+NOT\\s+EXISTS\\s+)?",
                        "CREATE $1INDEX " + target + ".");
                db.execSQL(index);
            }
        } finally {
            c.close();
        }
    }

    private static final class CipherCursor extends CursorWrapper implements net.sqlcipher.Cursor {
        CipherCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
