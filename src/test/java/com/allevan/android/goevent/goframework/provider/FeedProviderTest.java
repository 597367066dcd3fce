/*
 * Exercises FeedProvider through the application's ContentResolver on two tables: news items,
 * which can be filtered by type through a typed URI, and tweets. For news it checks insert, a
 * typed bulk insert that replaces only that type's rows, a typed query and a typed delete. For
 * tweets it checks that a bulk insert leaves only the newest 500 rows by creation time.
 */
package com.allevan.android.goevent.goframework.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FeedProviderTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void newsInsertQueryBulkReplaceAndDelete() {
        resolver.insert(FeedContract.Rss.CONTENT_URI, news(1, 2, "2016-07-01"));
        resolver.bulkInsert(FeedContract.Rss.buildRssUriForType(1),
                new ContentValues[]{news(2, 1, "2016-07-02"), news(3, 1, "2016-07-03")});
        // Row 1 of type 2 plus rows 2 and 3 of type 1.
        assertEquals(3, count(FeedContract.Rss.CONTENT_URI));

        // A bulk insert of a type replaces that type's news only.
        resolver.bulkInsert(FeedContract.Rss.buildRssUriForType(1), new ContentValues[]{news(4, 1, "2016-07-04")});
        Cursor type1 = resolver.query(FeedContract.Rss.buildRssUriForType(1), FeedProvider.RssQuery.PROJECTION,
                null, null, FeedProvider.RssQuery.SORT_ORDER);
        // Rows 2 and 3 were replaced by row 4, while row 1 of type 2 is untouched, leaving 2 in
        // total.
        assertEquals(1, type1.getCount());
        type1.moveToFirst();
        // _ID is the index of the _id column in PROJECTION.
        assertEquals(4, type1.getInt(FeedProvider.RssQuery._ID));
        type1.close();
        assertEquals(2, count(FeedContract.Rss.CONTENT_URI));

        // Deletes the single type-2 row and returns that count.
        assertEquals(1, resolver.delete(FeedContract.Rss.buildRssUriForType(2), null, null));
        assertEquals(1, count(FeedContract.Rss.CONTENT_URI));
    }

    @Test
    public void tweetsKeepTheNewest500() {
        // Tweet 1 at minute 0 is older than every tweet in the bulk insert, which run from minute
        // 1 to minute 500.
        resolver.insert(FeedContract.Tweets.CONTENT_URI, tweet(1, 0));
        ContentValues[] tweets = new ContentValues[500];
        for (int i = 0; i < tweets.length; i++) {
            tweets[i] = tweet(100 + i, 1 + i);
        }
        // All 500 are reported inserted, yet the table then holds 500 rather than 501, so the
        // oldest row was dropped.
        assertEquals(500, resolver.bulkInsert(FeedContract.Tweets.CONTENT_URI, tweets));
        assertEquals(500, count(FeedContract.Tweets.CONTENT_URI));
        Cursor oldest = resolver.query(FeedContract.Tweets.CONTENT_URI, FeedProvider.TwitterQuery.PROJECTION,
                "_id = 1", null, null);
        assertEquals(0, oldest.getCount());
        oldest.close();
    }

    private int count(Uri uri) {
        // Only _id is projected, since the row count is all that is used.
        Cursor cursor = resolver.query(uri, new String[]{"_id"}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private static ContentValues news(int id, int type, String date) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("title", "News " + id);
        values.put("rss_type", type);
        values.put("date", date);
        return values;
    }

    private static ContentValues tweet(int id, int minutes) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("user_name", "festival");
        values.put("text", "Tweet " + id);
        // Minutes become a time of day on one fixed date: 75 gives 01:15:00 and 500 gives
        // 08:20:00, so the tweets sort by minute.
        values.put("created_at", String.format(Locale.US, "2016-07-08 %02d:%02d:00", minutes / 60, minutes % 60));
        return values;
    }
}
