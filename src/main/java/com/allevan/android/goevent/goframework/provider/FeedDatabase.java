/*
 * Creates and upgrades feed.db with two tables, Rss and Tweets, each row carrying a header_flag
 * that defaults to 0.
 */
package com.allevan.android.goevent.goframework.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The news (RSS) and tweets store behind FeedProvider. A tweet's _id is its id, so a tweet stored
 * twice is refused.
 */
class FeedDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "feed.db";
    /**
     * Raising this runs onUpgrade, which drops both tables and loses every stored item until the
     * feeds are fetched again.
     */
    private static final int DATABASE_VERSION = 1;

    FeedDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // date and created_at are TEXT, so ordering by them compares strings, not times.
        db.execSQL("CREATE TABLE Rss (_id INTEGER PRIMARY KEY, title TEXT, subtitle TEXT, thumbnail_url TEXT, "
                + "image_url TEXT, content TEXT, content_url TEXT, rss_type INTEGER, date TEXT, priority INTEGER, "
                + "header_flag INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE Tweets (_id INTEGER PRIMARY KEY, user_name TEXT, user_id TEXT, text TEXT, "
                + "created_at TEXT, profile_image_url TEXT, header_flag INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration: any version change empties the store.
        db.execSQL("DROP TABLE IF EXISTS Rss");
        db.execSQL("DROP TABLE IF EXISTS Tweets");
        onCreate(db);
    }
}
