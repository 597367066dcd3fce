package com.allevan.android.goevent.goframework.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The user's data behind UserDataProvider. A recommendation's _id is the id of the recommended item, not a key:
 * the row id keeps the order the rows were stored in.
 */
class UserDataDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "userdata.db";
    private static final int DATABASE_VERSION = 1;

    UserDataDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No key or unique constraint: the same item can be stored twice, and the implicit rowid
        // gives the storage order DEFAULT_SORT_ORDER relies on.
        db.execSQL("CREATE TABLE Recommendations (_id INTEGER, Type INTEGER, Title TEXT, PerfectMatch INTEGER, "
                + "ReferencedBy TEXT, PhotoSuffix TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops the stored recommendations; they exist again only after the
        // recommender runs.
        db.execSQL("DROP TABLE IF EXISTS Recommendations");
        onCreate(db);
    }
}
