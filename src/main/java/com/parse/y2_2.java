/*
 * Holds one SQLiteOpenHelper whose callbacks forward to this class. onCreate calls c, onUpgrade
 * calls e with both versions, and onOpen runs the helper's default and then d, which does nothing
 * unless overridden. Subclasses must supply c and e. b() goes through a(true), which passes the
 * helper and flag 0 to x2_2.o.
 */
package com.parse;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Wraps a SQLiteOpenHelper and passes its create, open and upgrade callbacks
 * on to subclasses.
 */
abstract class y2_2 {
  private final SQLiteOpenHelper a;

  public y2_2(
          Context context,
          String name,
          SQLiteDatabase.CursorFactory factory,
          int version) {
    this.a = new SQLiteOpenHelper(context, name, factory, version) {
      @Override
      public void onCreate(SQLiteDatabase db) {
        y2_2.this.c(db);
      }

      @Override
      public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        y2_2.this.d(db);
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        y2_2.this.e(db, oldVersion, newVersion);
      }
    };
  }

  private w0.g_2<x2_2> a(
      final boolean isWritable) {
    // isWritable true maps to 0 and false maps to 1.
    return x2_2.o(a, !isWritable ? 1 : 0);
  }

  public w0.g_2<x2_2> b() {
    return a(true);
  }

  public abstract void c(SQLiteDatabase database);

  public abstract void e(
          SQLiteDatabase database, int oldVersion, int newVersion);

  public void d(SQLiteDatabase database) {
    // Does nothing by default.
  }
}
