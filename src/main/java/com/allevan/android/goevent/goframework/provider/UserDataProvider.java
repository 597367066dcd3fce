/*
 * Exposes UserDataDatabase's Recommendations table under one URI. table() both checks the URI and
 * names the table, so every operation starts with it and an unknown URI throws before any database
 * is opened. Queries default to perfect matches first, then stored order. Rows are only inserted
 * and deleted, never updated, so a new result set replaces the old one by a delete followed by
 * inserts.
 */
package com.allevan.android.goevent.goframework.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.allevan.android.goevent.gcframework.util.GCSelectionBuilder;

/**
 * The user data provider (UserDataContract): the music recommender's results.
 */
public class UserDataProvider extends ContentProvider {

    /**
     * URI_MATCH_RECOMMENDATIONS, declared below, is a compile-time constant, so buildUriMatcher
     * registers 100, not 0.
     */
    private static final UriMatcher uriMatcher = buildUriMatcher();

    private static final int URI_MATCH_RECOMMENDATIONS = 100;

    private UserDataDatabase database;

    @Override
    public boolean onCreate() {
        database = new UserDataDatabase(getContext());
        return true;
    }

    private static UriMatcher buildUriMatcher() {
        final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(UserDataContract.CONTENT_AUTHORITY, "recommendations", URI_MATCH_RECOMMENDATIONS);
        return uriMatcher;
    }

    /** The table of uri; unknown URIs throw. */
    private static String table(Uri uri) {
        if (uriMatcher.match(uri) != URI_MATCH_RECOMMENDATIONS) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return "Recommendations";
    }

    @Override
    public String getType(Uri uri) {
        // Called only for its check: an unknown URI throws instead of getting a type.
        table(uri);
        return UserDataContract.Recommendations.CONTENT_TYPE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final GCSelectionBuilder builder = new GCSelectionBuilder();
        builder.table(table(uri));
        builder.where(selection, selectionArgs);
        // A null or empty sortOrder falls back to PerfectMatch DESC, rowid ASC. rowid exists
        // although the table declares no key, since _id is a plain INTEGER column.
        return builder.query(database.getReadableDatabase(), projection,
                TextUtils.isEmpty(sortOrder) ? UserDataContract.Recommendations.DEFAULT_SORT_ORDER : sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Raises on failure rather than returning -1; no row URI is returned.
        database.getWritableDatabase().insertOrThrow(table(uri), null, values);
        return null;
    }

    /** Inserts all rows in one transaction. */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final String table = table(uri);
        final SQLiteDatabase db = database.getWritableDatabase();
        // A failing row rolls back every earlier row of the same call. Rows inserted here get
        // increasing rowids in array order, which the default sort keeps.
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                db.insertOrThrow(table, null, value);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return values.length;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The selection applies to the whole table; there is no per-row URI.
        final GCSelectionBuilder builder = new GCSelectionBuilder();
        builder.table(table(uri));
        builder.where(selection, selectionArgs);
        return builder.delete(database.getWritableDatabase());
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Recommendations are replaced, not updated: " + uri);
    }
}
