/*
 * A SQLiteDatabase.CursorFactory that builds the same SQLiteCursor the platform would. When
 * created with debugEnabled true, it also logs each query's SQL under the tag "SQL Log".
 */
package com.melbevia.db.orm.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.util.Log;

/**
 * Plain SQLite cursors; with debug on, every query is logged first.
 */
public class SugarCursorFactory implements SQLiteDatabase.CursorFactory {
    /**
     * Fixed at construction.
     */
    private boolean debugEnabled;

    public SugarCursorFactory(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    @Override
    public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
        if (debugEnabled) {
            // Logged when the cursor is made, once per query and before any row is read.
            Log.d("SQL Log", query.toString());
        }
        return new SQLiteCursor(driver, editTable, query);
    }
}
