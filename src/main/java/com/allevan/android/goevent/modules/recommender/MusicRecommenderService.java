/*
 * Runs the music recommender's two web requests on the IntentService worker thread, one intent at
 * a time. onHandleIntent reads the optional receiver and, only when EXTRA_USE_FACEBOOK is set, the
 * stored Facebook properties. It then dispatches on the action: the likes path parses names out of
 * the stored answer and forwards that answer, while the recommendations path posts three name
 * lists, parses the reply into rows, replaces the provider's table and sets the preference flag.
 * Every answer goes through send, which drops it when no receiver was passed.
 */
package com.allevan.android.goevent.modules.recommender;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.allevan.android.goevent.goframework.facebook.GOFacebook;
import com.allevan.android.goevent.goframework.provider.UserDataContract;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The music recommender's web services, on a worker thread; answers go to the STATUS_RECEIVER with the codes
 * MusicRecommenderAnalysisFragment reads:
 * <ul>
 * <li>FETCH_FB_LIKES: the names of the user's Facebook likes (the /me/music answer GOFacebook keeps), sent to
 * MR_FB_LIKES; answers 1 with them in RESULT_LIKES (none without a Facebook user).</li>
 * <li>FETCH_RECOMMENDATIONS: posts the likes, Deezer artists and favourites to MR_USER_RECOMMENDATIONS (Facebook
 * user) or MR_RECOMMENDATIONS, and answers 3 as soon as the recommendations have come; they replace the stored
 * ones, music_recommender_has_results tells whether there are any, and 2 follows. 0 when they could not be had.
 * </li>
 * </ul>
 * The recommendations answer: {"data": [{"id", "type", "title", "perfect_match" (boolean), "referenced_by",
 * "photo_suffix"}, ...]}, id and type naming the item in the event database.
 */
public class MusicRecommenderService extends IntentService {

    public static final String ACTION_FETCH_FB_LIKES = "com.allevan.android.goevent.action.FETCH_FB_LIKES";
    public static final String ACTION_FETCH_RECOMMENDATIONS = "com.allevan.android.goevent.action.FETCH_RECOMMENDATIONS";

    /**
     * Callers must put their ResultReceiver under exactly this key, or no status reaches them.
     */
    public static final String EXTRA_STATUS_RECEIVER = "com.allevan.android.goevent.util.GCSyncService.STATUS_RECEIVER";
    public static final String EXTRA_USE_FACEBOOK = "com.allevan.android.goevent.extra.USE_FACEBOOK";
    public static final String EXTRA_LIKES = "com.allevan.android.goevent.extra.LIKES";
    public static final String EXTRA_DEEZER_LIKES = "com.allevan.android.goevent.extra.DEEZER_LIKES";
    public static final String EXTRA_FAVORITES = "com.allevan.android.goevent.extra.FAVORITES";
    public static final String RESULT_LIKES = "com.allevan.android.goevent.result.LIKES";

    /**
     * Sent as the ResultReceiver result code. STATUS_ANSWERED can arrive in the middle of a run,
     * and the other codes arrive at its end.
     */
    public static final int STATUS_NO_RESULTS = 0;
    public static final int STATUS_LIKES = 1;
    public static final int STATUS_RESULTS = 2;
    public static final int STATUS_ANSWERED = 3;

    private static final String logTag = MusicRecommenderService.class.getSimpleName();

    public MusicRecommenderService() {
        super(logTag);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_STATUS_RECEIVER);
        boolean useFacebook = intent.getBooleanExtra(EXTRA_USE_FACEBOOK, false);
        // facebook is null when the flag is off or no properties are stored. facebookId is then
        // null too, which selects the empty likes and the anonymous recommendations URL.
        Bundle facebook = useFacebook ? GOFacebook.from(this).getFacebookProperties(this) : null;
        String facebookId = facebook == null ? null : facebook.getString(GOFacebook.Property.ID);

        if (ACTION_FETCH_FB_LIKES.equals(intent.getAction())) {
            Bundle result = new Bundle();
            // fetchLikes never returns null, so the receiver always finds an array under
            // RESULT_LIKES.
            result.putStringArray(RESULT_LIKES, fetchLikes(facebookId, facebook == null ? null : facebook.getString(GOFacebook.Property.BANDS)));
            send(receiver, STATUS_LIKES, result);
        } else if (ACTION_FETCH_RECOMMENDATIONS.equals(intent.getAction())) {
            // fetchRecommendations may already have sent STATUS_ANSWERED through the same
            // receiver. Its return value is the closing code.
            send(receiver, fetchRecommendations(intent, facebookId, receiver), Bundle.EMPTY);
        }
    }

    /** The names in music (the /me/music answer), which is sent to MR_FB_LIKES; none without a user. */
    private String[] fetchLikes(String facebookId, String music) {
        if (facebookId == null || music == null) {
            return new String[0];
        }
        try {
            // For example, music {"data":[{"name":"A"},{"name":"B"}]} gives {"A","B"}. An item
            // without "name" throws here, before anything is sent.
            JSONArray data = new JSONObject(music).getJSONArray("data");
            String[] likes = new String[data.length()];
            for (int i = 0; i < data.length(); i++) {
                likes[i] = data.getJSONObject(i).getString("name");
            }
            // facebookId must parse as a long. A failed send is only logged, and the parsed names
            // are still returned.
            if (GOWebServiceUtils.request(String.format(Locale.US, GOWebServiceUtils.MR_FB_LIKES, Long.parseLong(facebookId)), music) == null) {
                Log.e(logTag, "Facebook likes not sent");
            }
            return likes;
        } catch (JSONException e) {
            Log.e(logTag, "Error reading the Facebook likes", e);
            return new String[0];
        }
    }

    private int fetchRecommendations(Intent intent, String facebookId, ResultReceiver receiver) {
        // The user URL is formatted with the numeric id under Locale.US, so the digits stay ASCII.
        String url = facebookId == null ? GOWebServiceUtils.MR_RECOMMENDATIONS
                : String.format(Locale.US, GOWebServiceUtils.MR_USER_RECOMMENDATIONS, Long.parseLong(facebookId));
        try {
            JSONObject sources = new JSONObject();
            // Missing extras and null entries become empty arrays or are skipped by names, so the
            // body always has all three keys.
            sources.put("likes", names(intent.getStringArrayExtra(EXTRA_LIKES)));
            sources.put("deezer_likes", names(intent.getStringArrayExtra(EXTRA_DEEZER_LIKES)));
            sources.put("favorites", names(intent.getStringArrayExtra(EXTRA_FAVORITES)));
            String answer = GOWebServiceUtils.request(url, sources.toString());
            // A null answer means the request failed. The stored recommendations and the flag are
            // left as they were.
            if (answer == null) {
                return STATUS_NO_RESULTS;
            }
            // The whole reply is parsed before any write. A bad item therefore leaves the stored
            // table untouched and ends with STATUS_NO_RESULTS.
            JSONArray data = new JSONObject(answer).getJSONArray("data");
            ContentValues[] rows = new ContentValues[data.length()];
            for (int i = 0; i < data.length(); i++) {
                JSONObject recommendation = data.getJSONObject(i);
                rows[i] = new ContentValues();
                rows[i].put(UserDataContract.Recommendations._ID, recommendation.getInt("id"));
                rows[i].put(UserDataContract.Recommendations.TYPE, recommendation.getInt("type"));
                rows[i].put(UserDataContract.Recommendations.TITLE, recommendation.getString("title"));
                // A missing or non-boolean perfect_match is stored as 0.
                rows[i].put(UserDataContract.Recommendations.PERFECT_MATCH, recommendation.optBoolean("perfect_match") ? 1 : 0);
                // Missing optional strings are stored as null columns rather than empty strings.
                rows[i].put(UserDataContract.Recommendations.REFERENCED_BY, recommendation.optString("referenced_by", null));
                rows[i].put(UserDataContract.Recommendations.PHOTO_SUFFIX, recommendation.optString("photo_suffix", null));
            }
            // The receiver hears STATUS_ANSWERED before the old rows are deleted and the new ones
            // inserted, so the table still holds the previous results at that moment.
            send(receiver, STATUS_ANSWERED, Bundle.EMPTY);
            // Delete then insert replaces the set. An empty "data" leaves the table empty, and the
            // flag below becomes false.
            getContentResolver().delete(UserDataContract.Recommendations.CONTENT_URI, null, null);
            getContentResolver().bulkInsert(UserDataContract.Recommendations.CONTENT_URI, rows);
            getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit()
                    .putBoolean(GOUtils.getMusicRecommenderHasResults(), rows.length > 0).commit();
            return STATUS_RESULTS;
        } catch (JSONException e) {
            Log.e(logTag, "Error reading the recommendations", e);
            return STATUS_NO_RESULTS;
        }
    }

    /** The names as a JSON array, without the missing ones. */
    private static JSONArray names(String[] names) {
        // For example, {"a", null, "b"} gives ["a","b"], and a null array gives [].
        JSONArray array = new JSONArray();
        if (names != null) {
            for (String name : names) {
                if (name != null) {
                    array.put(name);
                }
            }
        }
        return array;
    }

    private static void send(ResultReceiver receiver, int resultCode, Bundle resultData) {
        // A null receiver makes every status a no-op.
        if (receiver != null) {
            receiver.send(resultCode, resultData);
        }
    }
}
