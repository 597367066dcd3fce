/*
 * Answers queries on the Videos table through GCSelectionBuilder, limited to one row for
 * /videos/<id>. The only write it accepts is a bulk insert to /videos, which empties the table and
 * inserts the new rows in one transaction. Cursors watch the videos content URI, and a bulk insert
 * notifies the URI it was given, so open loaders can reload after a refresh.
 */
package com.allevan.android.goevent.goframework.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.allevan.android.goevent.gcframework.util.GCSelectionBuilder;

/**
 * The provider of MultimediaContract's authority; it serves the videos (/videos, /videos/<id>).
 * The videos are written as a whole list: a bulk insert replaces them.
 */
public class MultimediaProvider extends ContentProvider {

    /**
     * Codes returned by uriMatcher; only their distinctness matters.
     */
    private static final int URI_MATCH_VIDEOS = 300;
    private static final int URI_MATCH_VIDEO = 301;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(MultimediaContract.CONTENT_AUTHORITY, "videos", URI_MATCH_VIDEOS);
        // # matches digits only, so /videos/abc gets NO_MATCH and is refused.
        uriMatcher.addURI(MultimediaContract.CONTENT_AUTHORITY, "videos/#", URI_MATCH_VIDEO);
    }

    private MultimediaDatabase database;

    @Override
    public boolean onCreate() {
        // Only builds the helper; the file is opened on the first getReadableDatabase or
        // getWritableDatabase call.
        database = new MultimediaDatabase(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case URI_MATCH_VIDEOS:
                return MultimediaContract.Videos.CONTENT_TYPE;
            case URI_MATCH_VIDEO:
                return MultimediaContract.Videos.CONTENT_ITEM_TYPE;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = select(uri, selection, selectionArgs).query(database.getReadableDatabase(), projection, sortOrder);
        // Watches the collection URI even for a single-video query, so a cursor on one video also
        // hears of a refresh of the whole list.
        cursor.setNotificationUri(getContext().getContentResolver(), MultimediaContract.Videos.CONTENT_URI);
        return cursor;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        if (uriMatcher.match(uri) != URI_MATCH_VIDEOS) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        SQLiteDatabase db = database.getWritableDatabase();
        // The delete and all inserts share one transaction. If any insert throws, endTransaction
        // rolls everything back and the previous list stays whole.
        db.beginTransaction();
        try {
            db.delete("Videos", null, null);
            for (ContentValues value : values) {
                // insertOrThrow raises on a failing row instead of returning -1, which is what
                // triggers the rollback.
                db.insertOrThrow("Videos", null, value);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Sent only after the commit, so observers never reload a half-written list.
        getContext().getContentResolver().notifyChange(uri, null);
        // The count of rows passed in. An empty array still empties the table and returns 0.
        return values.length;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Videos are stored as a whole list (bulkInsert): " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Videos are stored as a whole list (bulkInsert): " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Videos are stored as a whole list (bulkInsert): " + uri);
    }

    private GCSelectionBuilder select(Uri uri, String selection, String[] selectionArgs) {
        GCSelectionBuilder builder = new GCSelectionBuilder().table("Videos");
        switch (uriMatcher.match(uri)) {
            case URI_MATCH_VIDEOS:
                break;
            case URI_MATCH_VIDEO:
                // The id comes from the path, already matched as digits; for …/videos/7 the filter
                // is _id=? with "7".
                builder.where("_id=?", uri.getLastPathSegment());
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // The caller's selection is added on top of the path filter.
        return builder.where(selection, selectionArgs);
    }
}
