/*
 * Serves RSS and tweet rows from a SQLite database through content URIs. Each operation maps the
 * URI to one of three match codes, then builds a selection on the Rss or Tweets table with
 * GCSelectionBuilder. The database helper is created in onCreate and asked for a readable database
 * for queries and a writable one for changes. bulkInsert reuses query and delete so that a batch
 * of RSS items replaces the stored rows of its type in one transaction. Tweets are instead
 * appended, the previous newest row is flagged as a header when every insert succeeds, and the
 * table is then trimmed to 500 rows.
 */
package com.allevan.android.goevent.goframework.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.allevan.android.goevent.gcframework.util.GCSelectionBuilder;

import java.util.Arrays;
import java.util.List;

/**
 * The Feeds provider.
 */
public class FeedProvider extends ContentProvider {

    private static final String tag = FeedProvider.class.getSimpleName();

    /**
     * Built once at class load; it can use the URI_MATCH codes declared below because they are
     * compile-time constants.
     */
    private static final UriMatcher uriMatcher = buildUriMatcher();

    private FeedDatabase database;

    /**
     * Codes returned by uriMatcher; getType, query, insert, delete and bulkInsert all switch on
     * them.
     */
    private static final int URI_MATCH_RSS      = 100;
    private static final int URI_MATCH_RSS_TYPE = 101;
    private static final int URI_MATCH_TWEETS   = 200;

    /**
     * Column positions within PROJECTION for reading a cursor built with it; index N must name the
     * Nth entry, e.g. TYPE = 7 is "rss_type".
     */
    public interface RssQuery {

        int _ID     = 0;
        int TITLE   = 1;
        int SUBTITLE = 2;
        int THUMBNAIL_URL = 3;
        int IMAGE_URL = 4;
        int CONTENT = 5;
        int CONTENT_URL = 6;
        int TYPE    = 7;
        int DATE    = 8;
        int PRIORITY = 9;
        int HEADER_FLAG = 10;

        String SORT_ORDER = "date DESC";
        public static final String[] PROJECTION = {

                "_id",
                "title",
                "subtitle",
                "thumbnail_url",
                "image_url",
                "content",
                "content_url",
                "rss_type",
                "date",
                "priority",
                "header_flag"
        };

        String SORT_ORDER_DELETE = "date ASC";
    }

    /**
     * Positions within TwitterQuery.PROJECTION, e.g. AUTHOR = 1 is "user_name" and DATE = 4 is
     * "created_at".
     */
    public interface TwitterQuery {

        int _ID                        = 0;
        int AUTHOR                     = 1;
        int AUTHOR_ID                  = 2;
        int TEXT                       = 3;
        int DATE                       = 4;
        int IMAGE_URL                  = 5;
        int HEADER                     = 6;

        /**
         * With newest first, the first row of a query is the tweet that bulkInsert reads as
         * idOfTopElem.
         */
        String SORT_ORDER = "created_at DESC";
        public static final String[] PROJECTION = {

                "_id",
                "user_name",
                "user_id",
                "text",
                "created_at",
                "profile_image_url",
                "header_flag"
        };

        String SORT_ORDER_DELETE = "created_at ASC";
    }


    @Override
    public boolean onCreate() {

        // Only constructs the helper; each operation asks it for a database when it runs.
        database = new FeedDatabase(getContext());

        return true;
    }

    /**
     * Builds a UriMatcher that is used to determine what kind of URI we are dealing with
     *
     * @return A UriMatcher for all feed URI types
     */
    private static UriMatcher buildUriMatcher() {

        final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = FeedContract.CONTENT_AUTHORITY;

        uriMatcher.addURI(authority, "rss", URI_MATCH_RSS);
        // "#" matches only a numeric segment, so "rss/rss_type/3" maps to URI_MATCH_RSS_TYPE while
        // "rss/rss_type/x" matches nothing. No "rss/<id>" pattern is registered, so a URI from
        // FeedContract.Rss.buildRssUri reaches the default branches and throws.
        uriMatcher.addURI(authority, "rss/rss_type/#", URI_MATCH_RSS_TYPE);
        uriMatcher.addURI(authority, "tweets", URI_MATCH_TWEETS);

        return uriMatcher;
    }

    @Override
    public String getType(Uri uri) {

        String type = null;

        // Both RSS codes share the directory type; an unmatched URI throws instead of returning
        // null.
        switch (uriMatcher.match(uri)) {
            case URI_MATCH_RSS:
            case URI_MATCH_RSS_TYPE:
                type = FeedContract.Rss.CONTENT_TYPE;
                break;
            case URI_MATCH_TWEETS:
                type = FeedContract.Tweets.CONTENT_TYPE;
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return type;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Log.v(tag, "query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");

        // Open the database in read mode
        final SQLiteDatabase db = database.getReadableDatabase();
        // Build the SQLite query
        final GCSelectionBuilder builder = new GCSelectionBuilder();
        final int match = uriMatcher.match(uri);
        // For ".../rss/rss_type/3" the segments are ["rss", "rss_type", "3"], so index 2 is the
        // type.
        final List<String> pathSegments = uri.getPathSegments();
        Cursor cursor;

        switch (match) {
            case URI_MATCH_RSS: {

                builder.table("Rss");
                builder.where(selection, selectionArgs);
                cursor = builder.query(db, projection, sortOrder);
                break;
            }

            case URI_MATCH_RSS_TYPE: {

                final String type = pathSegments.get(2);
                builder.table("Rss");
                // The path type is bound as a "?" argument, not concatenated into the SQL, and the
                // caller's selection is added afterwards.
                builder.where("rss_type=?", type);
                builder.where(selection, selectionArgs);
                cursor = builder.query(db, projection, sortOrder);
                break;
            }

            case URI_MATCH_TWEETS: {

                builder.table("Tweets");
                builder.where(selection, selectionArgs);
                cursor = builder.query(db, projection, sortOrder);
                break;
            }

            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        Log.v(tag, "insert(uri=" + uri + ")");

        Uri res;

        final SQLiteDatabase db = database.getWritableDatabase();

        switch (uriMatcher.match(uri)) {

            // RSS inserts return null instead of a row URI, whichever RSS code matched.
            case URI_MATCH_RSS: {

                db.insertOrThrow("Rss", null, values);
                res = null;

                break;
            }

            case URI_MATCH_RSS_TYPE: {

                // The type in the URI is not applied here, so the values must carry rss_type
                // themselves.
                db.insertOrThrow("Rss", null, values);
                res = null;

                break;
            }

            case URI_MATCH_TWEETS: {

                final long id = db.insertOrThrow("Tweets", null, values);
                // insertOrThrow throws on failure, so a row URI is built from the new id, e.g. id
                // 12 gives ".../tweets/12".
                res = id != -1 ? FeedContract.Tweets.buildTweetUri(id) : null;

                break;
            }

            default: {

                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }

        return res;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        Log.v(tag, "delete(uri=" + uri + ", selection=" + selection + ", selectionArgs=" + Arrays.toString(selectionArgs) + ")");

        // Open the database in write mode

        final SQLiteDatabase db = database.getWritableDatabase();
        // Build the SQLite query
        final GCSelectionBuilder builder = new GCSelectionBuilder();
        final int match = uriMatcher.match(uri);
        final List<String> pathSegments = uri.getPathSegments();
        int rowsDeleted = -1;

        switch (match) {
            case URI_MATCH_RSS: {

                builder.table("Rss");
                builder.where(selection, selectionArgs);
                rowsDeleted = builder.delete(db);
                break;
            }

            case URI_MATCH_RSS_TYPE: {

                String type = pathSegments.get(2);
                builder.table("Rss");
                builder.where("rss_type=?", type);
                builder.where(selection, selectionArgs);
                rowsDeleted = builder.delete(db);
                break;
            }

            case URI_MATCH_TWEETS: {

                builder.table("Tweets");
                builder.where(selection, selectionArgs);
                rowsDeleted = builder.delete(db);
                break;
            }

            default: {

                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }

        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        // Always returns 0 without touching the database; rows change only through insert, delete
        // and bulkInsert.
        return 0;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {

        Log.v(tag, "bulkInsert(uri=" + uri + ", values=" + values + ")");

        int res = 0;

        final SQLiteDatabase db = database.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case URI_MATCH_RSS:
            case URI_MATCH_RSS_TYPE: {

                // An empty batch returns 0 before values[0] is read and before any transaction
                // starts.
                if (values.length == 0) {
                    return res;
                }

                // The whole batch is treated as one type taken from the first row; if that row
                // lacks rss_type, getAsInteger gives null and unboxing throws
                // NullPointerException.
                final int type = values[0].getAsInteger("rss_type");

                db.beginTransaction();
                try {

                    // For URI_MATCH_RSS_TYPE the query also applies the type from the path in
                    // addition to this filter.
                    final Cursor cursor = query(uri, RssQuery.PROJECTION, "rss_type=" + type, null, RssQuery.SORT_ORDER);
                    int nbElemInDb = cursor.getCount();

                    // Count the items that exceed what is already stored
                    if( values.length - nbElemInDb > 0){
                        // res counts only growth: 8 stored and 10 new gives 2, while 12 stored and
                        // 10 new gives 0.
                        res +=  values.length - nbElemInDb;
                    }
                    cursor.close();

                    // We delete all the content of this type to repopulate it
                    delete(uri, "rss_type=" + type, null);
                    // insert returns -1 on a failing row instead of throwing, so that row is
                    // dropped while the delete and the other rows still commit.
                    for(ContentValues value : values)
                        db.insert("Rss", null, value);

                    db.setTransactionSuccessful();

                } finally {
                    db.endTransaction();
                }

                break;
            }

            case URI_MATCH_TWEETS: {

                // The newest tweet is read before inserting so it can be marked once the batch is
                // in.
                Cursor cursor = query(uri, TwitterQuery.PROJECTION, null, null, TwitterQuery.SORT_ORDER);
                long idOfTopElem = -1;
                // These stay -1 and 0 when the table is empty.
                int nbElemBefore = 0;

                if(cursor != null) {
                    // On an empty table moveToFirst is false, so idOfTopElem stays -1 and no
                    // header is set later.
                    if(cursor.moveToFirst()) {
                        idOfTopElem = cursor.getLong(TwitterQuery._ID);
                        nbElemBefore = cursor.getCount();
                    }
                    cursor.close();
                }


                db.beginTransaction();

                int count = 0;

                try {

                    for (ContentValues value : values) {
                        // The per-row catch skips a failing row and keeps the rest of the batch;
                        // count holds only rows that went in.
                        try {
                            long id = db.insertOrThrow("Tweets", null, value);
                            if(id != -1) {
                                count++;
                            }
                        } catch (SQLException e) {
                            // Rows that fail to insert are skipped
                        }
                    }

                    // The header goes on the previous newest row only when every row inserted: 5
                    // values with 4 successes leave no flag.
                    if(count == values.length && idOfTopElem != -1) {
                        Log.v(tag, "bulkInsert add header");

                        ContentValues cv = new ContentValues();
                        cv.put("header_flag", 1);
                        db.update("Tweets", cv, "_id=" + idOfTopElem, null);
                    }

                    db.setTransactionSuccessful();

                } finally {
                    db.endTransaction();
                }

                // Keep at most 500 tweets, dropping the oldest ones
                if(nbElemBefore + count > 500) {
                    Log.v(tag, "DELETE");

                    db.beginTransaction();
                    try {
                        Log.v(tag, "DELETE");
                        // Runs in its own transaction after the insert committed; e.g. 490 before
                        // plus 20 inserted is 510, so LIMIT 10 removes the ten oldest by
                        // created_at.
                        db.execSQL("DELETE FROM Tweets WHERE _id IN (SELECT _id FROM Tweets ORDER BY created_at ASC LIMIT ?)",
                                new String[] { Integer.toString(nbElemBefore + count - 500) });

                        db.setTransactionSuccessful();

                    } finally {
                        db.endTransaction();
                    }
                }

                // Tweets return rows actually inserted, unlike the RSS branch, which returns
                // growth in the type's row count.
                res = count;

                break;
            }

            default: {
                // ContentProvider.bulkInsert calls insert for each row, so an unknown URI throws
                // from insert, except that an empty array returns 0.
                res = super.bulkInsert(uri, values);
            }
        }

        return res;
    }
}
