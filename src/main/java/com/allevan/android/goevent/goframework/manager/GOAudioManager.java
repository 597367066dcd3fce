package com.allevan.android.goevent.goframework.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.allevan.android.goevent.goframework.audio.GOAudioConstants.AudioType;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;
import com.allevan.android.goevent.goframework.audio.spotify.GOSpotify;
import com.allevan.android.goevent.goframework.util.GOUserSession;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.audio.streamingservice.deezer.DeezerUtils;
import com.deezer.sdk.model.PaginatedList;
import com.deezer.sdk.model.Track;
import com.deezer.sdk.network.request.JsonUtils;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The audio player of the app (one for the process), playing through android.media.MediaPlayer: one item or a
 * list of items, track after track. A Deezer mix (a radio item on a Deezer radio URL) is played from the tracks
 * the Deezer API gives for it, again and again; any other item plays its track URL, or else its own URL (a live
 * stream). Its state (0 stopped, 1 playing, 2 loading, 3 error) is broadcast as PLAYBACK_STATE_CHANGED with the
 * session id of the current item, and every second while playing as PLAYBACK_PROGRESS with the elapsed time.
 * The end of a Deezer 30-second preview sends the local broadcast "deezer_broadcast" (the main screen then offers
 * the Deezer login), until that offer has been shown.
 */
public class GOAudioManager {

    private static final String TAG = GOAudioManager.class.getSimpleName();

    public static final String ACTION_PLAYBACK_STATE_CHANGED = "com.allevan.android.goevent.gcframework.audio.action.PLAYBACK_STATE_CHANGED";
    public static final String ACTION_PLAYBACK_PROGRESS = "com.allevan.android.goevent.gcframework.audio.action.PLAYBACK_PROGRESS";
    public static final String CATEGORY_AUDIO_SERVICE = "com.allevan.android.goevent.gcframework.audio.category.AUDIO_SERVICE";
    public static final String EXTRA_STATUS = "com.allevan.android.goevent.gcframework.audio.STATUS";
    public static final String EXTRA_ID = "com.allevan.android.goevent.gcframework.audio.ID";
    public static final String EXTRA_PROGRESS = "com.allevan.android.goevent.gcframework.audio.PROGRESS";
    public static final String EXTRA_NEED_LOGIN = "needLoginKey";
    public static final String DEEZER_BROADCAST = "deezer_broadcast";

    private static final long PROGRESS_INTERVAL_MS = 1000;

    private static GOAudioManager instance;
    /** The args of the last playItem/playItems; null when nothing was started. */
    private static Bundle backgroundArgs;

    private final Context context;
    /**
     * Progress ticks and the end of a radio load run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private MediaPlayer player;
    private boolean prepared;
    private ArrayList<GOAudioTrackItem> items = new ArrayList<>();
    private int position;
    private GOAudioTrackItem currentTrack;
    private int status;
    /** Counts the radio loads, so that the answer of a load that was stopped meanwhile is dropped. */
    private int radioLoad;

    private GOAudioManager(Context context) {
        this.context = context;
    }

    /** The player of the application of context. */
    public static synchronized GOAudioManager from(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GOAudioManager(context.getApplicationContext());
        }
        return instance;
    }

    public static Bundle getBackgroundArgs() {
        return backgroundArgs;
    }

    public GOAudioTrackItem getCurrentTrack() {
        return currentTrack;
    }

    public int getPlayerStatus() {
        return status;
    }

    /** True when the current item can pause (a track); a radio stops instead. */
    public boolean isHandlingPause() {
        return currentTrack != null && !currentTrack.isLiveItem();
    }

    public int getPosition() {
        return position;
    }

    public boolean isCurrentItem(GOAudioTrackItem item) {
        // The same object, or the same session id, track id and track URL; TextUtils.equals treats
        // two null URLs as equal.
        return currentTrack != null && item != null && (item == currentTrack
                || (item.getSessionId() == currentTrack.getSessionId() && item.getTrackId() == currentTrack.getTrackId()
                && TextUtils.equals(item.getTrackUrl(), currentTrack.getTrackUrl())));
    }

    public void playItem(GOAudioTrackItem item, Bundle args) {
        ArrayList<GOAudioTrackItem> list = new ArrayList<>();
        list.add(item);
        playItems(list, 0, args);
    }

    public void playItems(ArrayList<GOAudioTrackItem> items, int startIndex, Bundle args) {
        // The old player is released and any radio load still running goes stale before the new
        // list is taken.
        stopPlayer();
        // A copy, so later changes to the caller's list leave playback alone. startIndex must be a
        // valid index, or get throws.
        this.items = new ArrayList<>(items);
        position = startIndex;
        currentTrack = this.items.get(startIndex);
        // Kept until the next play call or release().
        backgroundArgs = args;
        start();
    }

    /** Plays or goes on playing the current item when stopped; pauses a track and stops a radio when playing. */
    public void togglePlayStop() {
        if (currentTrack == null) {
            return;
        }
        // Pause keeps the prepared player so the next toggle resumes at the same place. The status
        // becomes 0 even though the track is only paused.
        if (status == 1 && isHandlingPause()) {
            player.pause();
            setStatus(0, null);
        } else if (status == 1 || status == 2) {
            stop();
        } else if (player != null && prepared) {
            player.start();
            setStatus(1, null);
        } else {
            // With no prepared player (stopped, error or never started), the current item starts
            // over.
            start();
        }
    }

    public void stop() {
        stopPlayer();
        // No broadcast when already stopped.
        if (status != 0) {
            setStatus(0, null);
        }
    }

    /** Stops and forgets the current items, e.g. before the same screen loads them again after a login. */
    public void release(Activity activity) {
        // Afterwards togglePlayStop() does nothing, as there is no current track.
        stop();
        items = new ArrayList<>();
        position = 0;
        currentTrack = null;
        backgroundArgs = null;
    }

    private void start() {
        final GOAudioTrackItem item = currentTrack;
        // An invalid Spotify token ends in status 3 with EXTRA_NEED_LOGIN true, which tells
        // receivers the cause.
        if (item.getAudioType() == AudioType.AudioTypeSpotify && !GOSpotify.isTokenValid(context)) {
            Bundle extra = new Bundle();
            extra.putBoolean(EXTRA_NEED_LOGIN, true);
            setStatus(3, extra);
            return;
        }
        // Only a live item with no track URL and a Deezer radio URL is a mix, and its tracks load
        // first.
        if (item.isLiveItem() && TextUtils.isEmpty(item.getTrackUrl()) && DeezerUtils.isRadioUrl(item.getExtraURL())) {
            loadRadio(item);
            return;
        }
        // The track URL wins; the extra URL is the fallback for a live stream.
        String url = TextUtils.isEmpty(item.getTrackUrl()) ? item.getExtraURL() : item.getTrackUrl();
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // prepared lets togglePlayStop resume with start() instead of preparing again.
                prepared = true;
                mp.start();
                setStatus(1, null);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackEnd();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "Playback error " + what + " for " + item);
                stopPlayer();
                setStatus(3, null);
                // Returning true marks the error as handled, so MediaPlayer does not call
                // onCompletion as well.
                return true;
            }
        });
        try {
            player.setDataSource(url);
            // Prepares asynchronously, so the status stays 2 until onPrepared sets 1.
            player.prepareAsync();
            setStatus(2, null);
        } catch (Exception e) {
            Log.e(TAG, "Cannot play " + url, e);
            stopPlayer();
            setStatus(3, null);
        }
    }

    /** Loads the tracks of the Deezer mix of radio in the background, then plays them. */
    private void loadRadio(final GOAudioTrackItem radio) {
        // Each load takes a new number. stopPlayer() also bumps radioLoad, so a stop or a later
        // load makes this answer stale.
        final int load = ++radioLoad;
        setStatus(2, null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Filled on the worker thread and read only after the post to the main thread.
                final ArrayList<GOAudioTrackItem> tracks = new ArrayList<>();
                try {
                    // Any failure (request, JSON or cast) leaves tracks empty, which ends as
                    // status 3.
                    String response = GOUserSession.from(context).getGCDeezer()
                            .executeRequest(DeezerUtils.getDeezerRequestFromUrl(radio.getExtraURL()));
                    PaginatedList list = (PaginatedList) JsonUtils.deserializeObject(new JSONObject(response));
                    for (int i = 0; i < list.size(); i++) {
                        // Each track keeps the mix's audio type, extra URL and share URL;
                        // onTrackEnd checks that extra URL before loading the mix again.
                        GOAudioTrackItem item = new GOAudioTrackItem(radio.getAudioType(), radio.getExtraURL());
                        item.setShareURL(radio.getShareURL());
                        DeezerUtils.computeRadioTrack((Track) list.get(i), item);
                        tracks.add(item);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Cannot load the Deezer mix " + radio.getExtraURL(), e);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A stop or a newer load happened since this one began, so the result is
                        // dropped.
                        if (load != radioLoad) {
                            return;
                        }
                        if (tracks.isEmpty()) {
                            setStatus(3, null);
                        } else {
                            // The mix's tracks replace the item list, and the radio item itself is
                            // no longer current.
                            items = tracks;
                            position = 0;
                            currentTrack = tracks.get(0);
                            start();
                        }
                    }
                });
            }
        }).start();
    }

    private void onTrackEnd() {
        GOAudioTrackItem ended = currentTrack;
        stopPlayer();
        // Sent at the end of every Deezer preview while the popup-shown flag is unset. Playback
        // goes on either way.
        if (isDeezerPreview(ended) && !context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE)
                .getBoolean(GOUtils.getDeezerPopupShown(), false)) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(DEEZER_BROADCAST));
        }
        if (position + 1 < items.size()) {
            position++;
            currentTrack = items.get(position);
            start();
        } else if (ended.isLiveItem() && DeezerUtils.isRadioUrl(ended.getExtraURL())) {
            // A mix has no end: its tracks are asked for again.
            loadRadio(ended);
        } else {
            // End of the list: stopped.
            setStatus(0, null);
        }
    }

    private static boolean isDeezerPreview(GOAudioTrackItem item) {
        AudioType type = item.getAudioType();
        // A preview is known by its duration alone: exactly TRACK_PREVIEW_DURATION seconds in ms,
        // so 30 s gives 30000.
        return (type == AudioType.AudioTypeDeezerPlaylist || type == AudioType.AudioTypeDeezerLive || type == AudioType.AudioTypeDeezerArtistLive)
                && item.getTrackDurationAsLong() == DeezerUtils.TRACK_PREVIEW_DURATION * 1000L;
    }

    private void stopPlayer() {
        // Bumping radioLoad makes any radio load still running stale, so stopping also cancels it.
        radioLoad++;
        handler.removeCallbacks(progressTick);
        if (player != null) {
            // The reference is dropped so the next togglePlayStop builds a new player.
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setStatus(int newStatus, Bundle extra) {
        // The status is set before the broadcast, which carries it in EXTRA_STATUS.
        status = newStatus;
        Intent intent = newBroadcast(ACTION_PLAYBACK_STATE_CHANGED);
        if (extra != null) {
            intent.putExtras(extra);
        }
        context.sendBroadcast(intent);
        // A pending tick is removed so that only one runs at a time; ticking restarts only while
        // playing.
        handler.removeCallbacks(progressTick);
        if (status == 1) {
            handler.postDelayed(progressTick, PROGRESS_INTERVAL_MS);
        }
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        // setPackage limits delivery to this app, and the categories let receivers filter.
        intent.addCategory(context.getPackageName());
        intent.addCategory(CATEGORY_AUDIO_SERVICE);
        intent.putExtra(EXTRA_STATUS, status);
        // -1 when there is no current track.
        intent.putExtra(EXTRA_ID, currentTrack == null ? -1 : currentTrack.getSessionId());
        return intent;
    }

    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            // The tick stops itself once the player is gone or no longer playing.
            if (player != null && status == 1) {
                Intent intent = newBroadcast(ACTION_PLAYBACK_PROGRESS);
                intent.putExtra(EXTRA_PROGRESS, player.getCurrentPosition());
                context.sendBroadcast(intent);
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };
}
