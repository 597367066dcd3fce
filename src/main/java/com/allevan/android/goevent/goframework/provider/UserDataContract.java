package com.allevan.android.goevent.goframework.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for accessing the user's own data (kept apart from the event database, which an OTA update replaces).
 */
public class UserDataContract {

    /**
     * Must match the authority UserDataProvider is registered under.
     */
    public static final String CONTENT_AUTHORITY = "com.allevan.android.weatherfestival.userdata";

    private static final Uri baseUri = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * The music recommender's last results: one row per recommended item (_id and Type name it in the event
     * database), perfect matches first. PerfectMatch is 0 for an item recommended through ReferencedBy, one of the
     * user's artists.
     */
    public static class Recommendations implements BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.goevent.recommendation";
        /**
         * The only path UserDataProvider matches; anything else throws there.
         */
        public static final Uri CONTENT_URI = baseUri.buildUpon().appendPath("recommendations").build();

        /**
         * These names must stay equal to the columns created in UserDataDatabase.
         */
        public static final String TYPE = "Type";
        public static final String TITLE = "Title";
        /**
         * Sorted descending by default, so a row with a higher value, such as 1, comes before a
         * row with 0.
         */
        public static final String PERFECT_MATCH = "PerfectMatch";
        public static final String REFERENCED_BY = "ReferencedBy";
        public static final String PHOTO_SUFFIX = "PhotoSuffix";

        /**
         * Perfect matches first, then in the order they were stored.
         */
        public static final String DEFAULT_SORT_ORDER = "PerfectMatch DESC, rowid ASC";
    }
}
