/*
 * Defines the multimedia content authority and the URIs for albums, photos and videos under one
 * base URI. Each nested class holds its MIME types and directory URI, and its builders append a
 * numeric id as a path segment. Every builder returns null for a negative id instead of a URI.
 */
package com.allevan.android.goevent.goframework.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for accessing Multimedia data.
 */
public class MultimediaContract {

    public static final String CONTENT_AUTHORITY = "com.allevan.android.weatherfestival.multimedia";

    private static final Uri baseUri = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Album Column definitions
     */
    public static class Albums implements BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.goevent.album";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.goevent.album";
        public static final Uri CONTENT_URI = baseUri.buildUpon().appendPath("albums").build();

        /**
         * Build a {@link android.net.Uri} for the single item of Gallery Album.
         * Matches: /albums/X (where X is the _ID)
         */
        public static Uri buildAlbumUri(long id) {

            return id < 0 ? null : CONTENT_URI.buildUpon().appendPath(Long.toString(id)).build();
        }
    }

    /**
     * Photo Column definitions
     */
    public static class Photos implements BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.goevent.photo";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.goevent.photo";
        public static final Uri CONTENT_URI = baseUri.buildUpon().appendPath("photos").build();

        /**
         * An album's photos are addressed under the albums path, e.g. albumId 7 gives
         * ".../albums/7/photos", not under Photos.CONTENT_URI.
         */
        public static Uri buildPhotosForAlbumUri(long albumId) {

            return albumId < 0 ? null :
                    Albums.CONTENT_URI.buildUpon().appendPath(Long.toString(albumId)).appendPath("photos").build();
        }

        public static Uri buildPhotoUri(long id) {

            // Single photo, e.g. id 3 gives ".../photos/3".
            return id < 0 ? null : CONTENT_URI.buildUpon().appendPath(Long.toString(id)).build();
        }
    }

    /**
     * Video Column definitions
     */
    public static class Videos implements BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.goevent.video";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.goevent.video";
        public static final Uri CONTENT_URI = baseUri.buildUpon().appendPath("videos").build();

        public static Uri buildVideoUri(long id) {

            // Single video, e.g. id 3 gives ".../videos/3".
            return id < 0 ? null : CONTENT_URI.buildUpon().appendPath(Long.toString(id)).build();
        }
    }
}
