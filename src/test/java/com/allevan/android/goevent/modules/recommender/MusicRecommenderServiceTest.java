/*
 * Drives MusicRecommenderService by calling onHandleIntent on a service that Robolectric builds
 * for each run. It checks the result codes and bundles the service reports to a ResultReceiver
 * passed in the intent. Requests go to the local web server set up by RecommenderTestSupport:
 * answers are files written under the path MR, and bodies the service posts are read back with
 * server.posted. Every code received is appended to codes and only the latest bundle is kept in
 * lastData, so a test clears codes before each run whose sequence it compares.
 */
package com.allevan.android.goevent.modules.recommender;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.allevan.android.goevent.goframework.provider.UserDataContract;
import com.allevan.android.goevent.goframework.util.GOUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MusicRecommenderServiceTest extends RecommenderTestSupport {

    /**
     * Path prefix shared by every recommender request here; requests for one user add user-<id>/
     * to it.
     */
    static final String MR = "api3.example/musicrecommender/sampleevent-2016/";
    /**
     * Liked pages in the shape signInFacebook stores; the service must post this text unchanged
     * and report the names in array order.
     */
    static final String BANDS = "{\"data\":[{\"id\":\"7\",\"name\":\"The Lake Band\",\"category\":\"Musician/Band\"},"
            + "{\"id\":\"8\",\"name\":\"Night Owls\",\"category\":\"Musician/Band\"}]}";

    /**
     * Every result code received, in arrival order; run never clears it.
     */
    private final List<Integer> codes = new ArrayList<>();
    /**
     * Bundle of the latest callback only, replaced on each result.
     */
    private Bundle lastData;

    @Test
    public void facebookLikesAreSentAndAnswered() {
        // With no Facebook user in the preferences, the request still answers, with code 1 and an
        // empty likes array rather than a missing one.
        run(new Intent(MusicRecommenderService.ACTION_FETCH_FB_LIKES).putExtra(MusicRecommenderService.EXTRA_USE_FACEBOOK, true));
        assertEquals(Arrays.asList(1), codes);
        assertEquals(0, lastData.getStringArray(MusicRecommenderService.RESULT_LIKES).length);

        // Once the preferences hold a user id and bands, the names come back in data-array order
        // and the raw JSON is posted under that user's likes path.
        signInFacebook(app, "1001", BANDS);
        run(new Intent(MusicRecommenderService.ACTION_FETCH_FB_LIKES).putExtra(MusicRecommenderService.EXTRA_USE_FACEBOOK, true));
        assertArrayEquals(new String[]{"The Lake Band", "Night Owls"}, lastData.getStringArray(MusicRecommenderService.RESULT_LIKES));
        assertEquals(BANDS, server.posted(MR + "user-1001/likes/"));
    }

    @Test
    public void recommendationsAreStoredAndTheResultCodesTellHow() throws Exception {
        // No answer from the service: 0.
        run(recommendationsIntent(false));
        assertEquals(Arrays.asList(0), codes);

        // Answered: 3 at once, then 2 with the rows stored, perfect matches first.
        write(MR + "recommendations/index.json", "{\"data\":["
                + "{\"id\":3,\"type\":2,\"title\":\"Night Owls\",\"perfect_match\":false,\"referenced_by\":\"The Lake Band\",\"photo_suffix\":\"artist_3\"},"
                + "{\"id\":1,\"type\":2,\"title\":\"The Lake Band\",\"perfect_match\":true,\"photo_suffix\":\"artist_1\"}]}");
        // codes still holds the first run's 0, so it is emptied before the sequence is compared.
        codes.clear();
        run(recommendationsIntent(false));
        assertEquals(Arrays.asList(3, 2), codes);
        assertTrue(hasResults());
        // The posted body shows how extras are mapped: the null Deezer like is dropped, likes
        // stays empty without Facebook, and favourites pass through as strings.
        assertEquals("{\"likes\":[],\"deezer_likes\":[\"Night Owls\"],\"favorites\":[\"4\"]}", server.posted(MR + "recommendations/"));
        // Rows come back perfect match first: id 1 leads although it is second in the answer, and
        // id 3 keeps its referenced_by value.
        try (Cursor cursor = app.getContentResolver().query(UserDataContract.Recommendations.CONTENT_URI, null, null, null, null)) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("The Lake Band", cursor.getString(cursor.getColumnIndex("Title")));
            assertEquals(1, cursor.getInt(cursor.getColumnIndex("PerfectMatch")));
            cursor.moveToNext();
            assertEquals(3, cursor.getInt(cursor.getColumnIndex("_id")));
            assertEquals("The Lake Band", cursor.getString(cursor.getColumnIndex("ReferencedBy")));
        }

        // A Facebook user asks for the user's recommendations; none replaces the stored ones.
        signInFacebook(app, "1001", BANDS);
        write(MR + "user-1001/recommendations/index.json", "{\"data\":[]}");
        codes.clear();
        run(recommendationsIntent(true));
        assertEquals(Arrays.asList(3, 2), codes);
        // The run before had set this flag; an empty answer turns it back to false while the codes
        // stay 3 then 2.
        assertFalse(hasResults());
        try (Cursor cursor = app.getContentResolver().query(UserDataContract.Recommendations.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    /**
     * Both recommendation runs share these extras and differ only in the Facebook switch; the
     * leading null checks that null likes are left out of the posted body.
     */
    private Intent recommendationsIntent(boolean useFacebook) {
        return new Intent(MusicRecommenderService.ACTION_FETCH_RECOMMENDATIONS)
                .putExtra(MusicRecommenderService.EXTRA_USE_FACEBOOK, useFacebook)
                .putExtra(MusicRecommenderService.EXTRA_DEEZER_LIKES, new String[]{null, "Night Owls"})
                .putExtra(MusicRecommenderService.EXTRA_FAVORITES, new String[]{"4"});
    }

    /**
     * The receiver is created with a null handler, so ResultReceiver.send calls onReceiveResult
     * directly on the sending thread. Every callback has therefore been recorded when
     * onHandleIntent returns.
     */
    private void run(Intent intent) {
        intent.putExtra(MusicRecommenderService.EXTRA_STATUS_RECEIVER, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                codes.add(resultCode);
                lastData = resultData;
            }
        });
        Robolectric.setupService(MusicRecommenderService.class).onHandleIntent(intent);
    }

    /**
     * Reads the flag the service keeps in the app's shared preferences, false when it was never
     * written.
     */
    private boolean hasResults() {
        return app.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).getBoolean(GOUtils.getMusicRecommenderHasResults(), false);
    }
}
