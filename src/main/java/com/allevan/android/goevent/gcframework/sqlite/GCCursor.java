package com.allevan.android.goevent.gcframework.sqlite;

import android.database.Cursor;

import java.util.Date;

/**
 * Reads a cursor's column by name.
 */
public class GCCursor {

    private GCCursor() {
    }

    public static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    public static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * A "yyyy-MM-dd" column; null when empty.
     */
    public static Date getDate(Cursor cursor, String column) {
        return GCSQLiteUtils.dateFromSQLiteDate(getString(cursor, column));
    }

    /**
     * A "HH:mm[:ss]" column as a time on 1970-01-01 (see GCDateUtils.getDayMilliseconds); null
     * when empty.
     */
    public static Date getTime(Cursor cursor, String column) {
        return GCSQLiteUtils.timeFromSQLiteDate(getString(cursor, column));
    }
}
