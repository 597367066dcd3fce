/*
 * Drives GOAudioManager on Robolectric's shadow media player, moving playback along by advancing
 * the main looper clock. One receiver catches status and progress broadcasts and sorts them into
 * two lists by action. A local-broadcast receiver counts preview-end notices. One test plays a
 * two-track list through pause, resume and a preview end; the other plays live streams, which stop
 * rather than pause, and then a URL that cannot be played. Each test ends with release(null).
 */
package com.allevan.android.goevent.goframework.manager;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.allevan.android.goevent.goframework.audio.GOAudioConstants.AudioType;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;
import com.allevan.android.goevent.goframework.util.GOUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GOAudioManagerTest {

    private Application app;
    private GOAudioManager manager;
    private final List<Integer> states = new ArrayList<>();
    private final List<Integer> progress = new ArrayList<>();
    private int previewEnds;
    /**
     * Progress intents add their progress extra to progress; every other matching intent adds its
     * status extra to states. A value of -1 marks a missing extra.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (GOAudioManager.ACTION_PLAYBACK_PROGRESS.equals(intent.getAction())) {
                progress.add(intent.getIntExtra(GOAudioManager.EXTRA_PROGRESS, -1));
            } else {
                states.add(intent.getIntExtra(GOAudioManager.EXTRA_STATUS, -1));
            }
        }
    };
    /**
     * Counts broadcasts with the preview-end action sent through LocalBroadcastManager; the
     * intent's contents are not read.
     */
    private final BroadcastReceiver previewReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            previewEnds++;
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = GOAudioManager.from(app);
        IntentFilter filter = new IntentFilter(GOAudioManager.ACTION_PLAYBACK_STATE_CHANGED);
        filter.addAction(GOAudioManager.ACTION_PLAYBACK_PROGRESS);
        // The filter lists both categories so that intents tagged with them still match, since
        // Android requires each category of an intent to be present in the filter.
        filter.addCategory(app.getPackageName());
        filter.addCategory(GOAudioManager.CATEGORY_AUDIO_SERVICE);
        app.registerReceiver(receiver, filter);
        LocalBroadcastManager.getInstance(app).registerReceiver(previewReceiver, new IntentFilter(GOAudioManager.DEEZER_BROADCAST));
    }

    @After
    public void tearDown() {
        // Releasing stops playback and clears the background args, as checked at the end of the
        // radio test, before the next test starts.
        manager.release(null);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(previewReceiver);
    }

    private static GOAudioTrackItem track(AudioType type, String list, String url, int durationMs) {
        // Registers the URL with the shadow player as durationMs of media with a 100 ms
        // preparation delay, which is why the tests idle 200 ms before expecting status 1.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 100));
        GOAudioTrackItem item = new GOAudioTrackItem(type, list);
        item.setTrackUrl(url);
        item.setTrackDuration(durationMs);
        return item;
    }

    private static void idleFor(int ms) {
        // Runs every main-looper task that falls due within ms of simulated time; no real time
        // passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsAListTrackAfterTrackPausesAndReportsItsStates() {
        GOAudioTrackItem first = track(AudioType.AudioTypeDeezerPlaylist, "https://www.deezer.com/playlist/1", "https://cdn.example/1.mp3", 30000);
        GOAudioTrackItem second = track(AudioType.AudioTypeDeezerPlaylist, "https://www.deezer.com/playlist/1", "https://cdn.example/2.mp3", 4000);
        Bundle args = new Bundle();
        manager.playItems(new ArrayList<>(Arrays.asList(first, second)), 0, args);
        // playItems keeps the very Bundle it was given as the background args.
        assertSame(args, GOAudioManager.getBackgroundArgs());
        // Status is 2 straight after the call and becomes 1 once the 100 ms preparation has run.
        assertEquals(2, manager.getPlayerStatus());
        idleFor(200);
        assertEquals(1, manager.getPlayerStatus());
        assertTrue(manager.isHandlingPause());

        idleFor(2500);
        // About 2.6 s of the track has played by now, so the latest progress value is at least
        // 2000 ms.
        assertTrue(progress.get(progress.size() - 1) >= 2000);
        // For a list track, the toggle pauses (status 0), and the next toggle resumes straight to
        // 1 without a 2 in between, unlike the radio below.
        manager.togglePlayStop();
        assertEquals(0, manager.getPlayerStatus());
        idleFor(5000);
        manager.togglePlayStop();
        assertEquals(1, manager.getPlayerStatus());

        // The 30-second preview ends: the next track plays, and the Deezer login is offered.
        idleFor(28000);
        // About 2.6 s played before the pause plus 28 s after resuming passes the 30 s media
        // length, so playback has moved to index 1.
        assertTrue(manager.isCurrentItem(second));
        assertEquals(1, manager.getPosition());
        assertEquals(1, previewEnds);
        idleFor(5000);
        assertEquals(0, manager.getPlayerStatus());
        // The statuses in order: 2 and 1 for the first track, 0 and 1 for the pause and resume, 2
        // and 1 for the second track, then 0 once its 4 s of media runs out within the 5 s idled.
        assertEquals(Arrays.asList(2, 1, 0, 1, 2, 1, 0), states);

        // Once the offer was shown, a preview end sends nothing.
        app.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit().putBoolean(GOUtils.getDeezerPopupShown(), true).commit();
        manager.playItem(first, args);
        idleFor(31000);
        // 31 s covers the 100 ms preparation and the whole 30 s track, yet the count stays at 1.
        assertEquals(1, previewEnds);
    }

    @Test
    public void stopsRadiosInsteadOfPausingAndReportsErrors() {
        GOAudioTrackItem radio = new GOAudioTrackItem(AudioType.AudioTypeLive, "https://radio.example/live.mp3");
        // The stream URL goes to the constructor, and one hour of media is registered under that
        // same string.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://radio.example/live.mp3"), new ShadowMediaPlayer.MediaInfo(3600000, 100));
        manager.playItem(radio, new Bundle());
        idleFor(200);
        assertEquals(1, manager.getPlayerStatus());
        // A live item reports no pause handling, so the toggle below stops it (0) and the next
        // toggle prepares it again (2) before it plays (1).
        assertFalse(manager.isHandlingPause());
        manager.togglePlayStop();
        assertEquals(0, manager.getPlayerStatus());
        manager.togglePlayStop();
        assertEquals(2, manager.getPlayerStatus());
        idleFor(200);
        assertEquals(1, manager.getPlayerStatus());

        manager.playItem(new GOAudioTrackItem(AudioType.AudioTypeLive, "https://radio.example/unknown.mp3"), new Bundle());
        // No media info is registered for this URL, so the shadow player fails and status is 3 at
        // once, without idling.
        assertEquals(3, manager.getPlayerStatus());

        // release(null) clears the current track and the background args and leaves status at 0.
        manager.release(null);
        assertNull(manager.getCurrentTrack());
        assertNull(GOAudioManager.getBackgroundArgs());
        assertEquals(0, manager.getPlayerStatus());
    }
}
