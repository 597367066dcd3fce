/*
 * Runs as an IntentService, so each request is handled off the main thread, one at a time. It
 * reports running, then downloads the JSON list for the current language. Each entry becomes a row
 * of string columns plus its position as sort_order, and the rows are bulk-inserted into the
 * videos table of MultimediaContract before finished is reported. A network or JSON failure is
 * logged and reported as error instead.
 */
package com.allevan.android.goevent.modules.videos;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.allevan.android.goevent.goframework.GOSyncingFragment;
import com.allevan.android.goevent.goframework.manager.GOLocaleManager;
import com.allevan.android.goevent.goframework.provider.MultimediaContract;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Locale;

/**
 * Syncs the videos: fetches the list of the content language from VIDEOS_PATH_GET_VIDEOS (a JSON
 * array of videos with goevent_id, title, copyright, video_url, datetime, thumbnail_url and
 * hosted_by) and stores it, in its order, as the videos of MultimediaContract. The result
 * receiver given under GOSyncingFragment.STATUS_RECEIVER is told running, then finished or error.
 */
public class VideosService extends IntentService {

    private static final String TAG = VideosService.class.getSimpleName();

    private static final String[] COLUMNS = {"goevent_id", "title", "copyright", "video_url", "datetime", "thumbnail_url", "hosted_by"};

    public VideosService() {
        super("VideosService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The receiver is optional; send drops each status when the intent carries none.
        ResultReceiver receiver = intent.getParcelableExtra(GOSyncingFragment.STATUS_RECEIVER);
        send(receiver, GOSyncingFragment.STATUS_RUNNING);
        try {
            // The URL pattern is filled with the language and the platform name under Locale.US,
            // so the formatting does not depend on the device locale.
            JSONArray videos = new JSONArray(GOWebServiceUtils.request(GOWebServiceUtils.openConnection(String.format(Locale.US, GOWebServiceUtils.VIDEOS_PATH_GET_VIDEOS,
                    GOLocaleManager.from(this).getLanguage(), "android")), null, null));
            ContentValues[] rows = new ContentValues[videos.length()];
            for (int i = 0; i < videos.length(); i++) {
                JSONObject video = videos.getJSONObject(i);
                rows[i] = new ContentValues();
                for (String column : COLUMNS) {
                    // isNull is true both for a missing key and for a JSON null, so either one is
                    // stored as a SQL null instead of throwing or being stored as text.
                    rows[i].put(column, video.isNull(column) ? null : video.getString(column));
                }
                // The array index keeps the server's order: the first video gets sort_order 0, the
                // next 1, and so on.
                rows[i].put("sort_order", i);
            }
            getContentResolver().bulkInsert(MultimediaContract.Videos.CONTENT_URI, rows);
            send(receiver, GOSyncingFragment.STATUS_FINISHED);
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Videos sync failed", e);
            send(receiver, GOSyncingFragment.STATUS_ERROR);
        }
    }

    private static void send(ResultReceiver receiver, int status) {
        if (receiver != null) {
            receiver.send(status, Bundle.EMPTY);
        }
    }
}
