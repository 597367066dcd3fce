package com.allevan.android.goevent.goframework.provider;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for accessing the Feeds database.
 */
public class FeedContract {

    /**
     * Must match the authority FeedProvider's UriMatcher uses and the one it is registered under.
     */
    public static final String CONTENT_AUTHORITY = "com.allevan.android.weatherfestival.feed";

    private static final Uri baseUri = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * RSS Column definitions
     */
    public static class Rss implements BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.goevent.rss";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/rss";
        public static final Uri CONTENT_URI = baseUri.buildUpon().appendPath("rss").build();

        /**
         * Build a {@link android.net.Uri} for the single item of RSS news
         * Matches: /rss/x (where x is the _ID)
         */
        public static Uri buildRssUri(long id) {

            // Negative ids give null instead of a URI. For example, 5 gives .../rss/5.
            return id < 0 ? null : ContentUris.withAppendedId(CONTENT_URI, id);
        }

        /**
         * Build a {@link android.net.Uri} for all items of RSS news for the specified type
         * Builds: /rss/rss_type/T (where T is the type of the news)
         *
         * @param type The type of news to filter on
         */
        public static Uri buildRssUriForType(int type) {

            return CONTENT_URI.buildUpon().appendPath("rss_type").appendPath(Integer.toString(type)).build();
        }
    }

    /**
     * Tweets Column definitions
     */
    public static class Tweets implements BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.goevent.twitter";
        public static final Uri CONTENT_URI = baseUri.buildUpon().appendPath("tweets").build();

        public static Uri buildTweetUri(long id) {

            // Negative ids give null. That includes -1, which SQLiteDatabase.insert returns on
            // failure.
            return id < 0 ? null : ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }
}
