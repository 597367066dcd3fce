/*
 * Creates and upgrades multimedia.db with its single Videos table. SQLite assigns _id, and
 * goevent_id is a separate column.
 */
package com.allevan.android.goevent.goframework.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The videos store behind MultimediaProvider, filled from the videos web service.
 */
class MultimediaDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "multimedia.db";
    private static final int DATABASE_VERSION = 1;

    MultimediaDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT never reuses an id, even after the provider empties the table on each
        // refresh, so _id values keep growing across refreshes.
        db.execSQL("CREATE TABLE Videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, goevent_id INTEGER, title TEXT, "
                + "copyright TEXT, video_url TEXT, datetime TEXT, thumbnail_url TEXT, hosted_by INTEGER, sort_order INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration: a version change drops every stored video.
        db.execSQL("DROP TABLE IF EXISTS Videos");
        onCreate(db);
    }
}
