/*
 * Background worker that loads a player's track list. onHandleIntent reads the result receiver and
 * the URL extras, asks the subclass for track items and reports back once: either STATUS_FINISHED
 * with the items under RESULT, or STATUS_ERROR with a title and subtitle under the player's error
 * keys. IntentService handles one intent at a time on a worker thread. download is the shared HTTP
 * helper that subclasses use.
 */
package com.allevan.android.goevent.modules.base.audio;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.allevan.android.goevent.goframework.GOSyncingFragment;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Syncing service of a player's track list: turns the URL extra into items (getGCAudioTrackItems) and answers
 * the screen's result receiver with them under RESULT, or with the error's title and subtitle.
 */
public abstract class AbstractAudioPlaylistService extends IntentService {

    public static final String EXTRA_URL = "com.allevan.android.goevent.service.URL";
    public static final String RESULT = "com.allevan.android.goevent.service.RESULT";

    public AbstractAudioPlaylistService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra(GOSyncingFragment.STATUS_RECEIVER);
        String url = intent.getStringExtra(EXTRA_URL);
        Bundle result = new Bundle();
        int resultCode;
        try {
            // This runs on the worker thread, so blocking network calls are allowed here.
            ArrayList<GOAudioTrackItem> items = getGCAudioTrackItems(url);
            result.putParcelableArrayList(RESULT, items);
            resultCode = GOSyncingFragment.STATUS_FINISHED;
        } catch (AudioPlayerException e) {
            result.putString(AbstractAudioPlayerFragment.ERROR_TITLE, e.getTitle());
            result.putString(AbstractAudioPlayerFragment.ERROR_SUBTITLE, e.getSubtitle());
            resultCode = GOSyncingFragment.STATUS_ERROR;
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Cannot load the tracks of " + url, e);
            result.putString(AbstractAudioPlayerFragment.ERROR_TITLE, GOTextManager.from(this).getString(112));
            result.putString(AbstractAudioPlayerFragment.ERROR_SUBTITLE, GOTextManager.from(this).getString(101105));
            resultCode = GOSyncingFragment.STATUS_ERROR;
        }
        // Without a receiver, the result is dropped silently.
        if (receiver != null) {
            receiver.send(resultCode, result);
        }
    }

    public abstract ArrayList<GOAudioTrackItem> getGCAudioTrackItems(String url) throws Exception;

    /** The text a web service answers at url (with an Authorization header when given); IOException unless 200. */
    protected static String download(String url, String authorization) throws IOException {
        HttpURLConnection connection = GOWebServiceUtils.openConnection(url);
        // A null authorization sends no header; SpotifyService passes a bearer token here.
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        return GOWebServiceUtils.request(connection, null, null);
    }
}
