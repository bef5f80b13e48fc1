// Stand-in for SQLCipher for Android (net.sqlcipher.Cursor): the cursor type its database returns.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
