/*
 * Hosts the bottom audio bar in a plain activity and drives it through the audio manager and
 * broadcasts. It checks the empty text, radio playback from the button, and the Deezer promotion
 * until a premium sign-in is broadcast. It also checks that the full player opens and that the
 * image opens a market link. A second test checks that removing the bar leaves no receivers and no
 * crash from its pending promotion flip. Media is registered with Robolectric's media player
 * beforehand, and waits advance the main looper so preparation callbacks run.
 */
package com.allevan.android.goevent.modules.base.audio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.goframework.GOBlurModalOneFragmentActivity;
import com.allevan.android.goevent.goframework.audio.deezer.GODeezer;
import com.allevan.android.goevent.goframework.manager.GOAudioManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.widget.AudioPlayerButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.allevan.android.goevent.modules.base.audio.AudioTestSupport.media;
import static com.allevan.android.goevent.modules.base.audio.AudioTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerBottomFragmentTest {

    @After
    public void tearDown() {
        // Releasing after each test keeps a playing track from carrying into the next test through
        // GOAudioManager.from.
        GOAudioManager.from(RuntimeEnvironment.getApplication()).release(null);
    }

    /** Hosts the bar in a plain activity, as the main screen's bottom_player frame would. */
    private static AudioPlayerBottomFragment host(Activity activity) {
        // Adding a fragment needs a container with an ID, so the frame gets a generated one before
        // it becomes the content view.
        FrameLayout frame = new FrameLayout(activity);
        frame.setId(View.generateViewId());
        activity.setContentView(frame);
        AudioPlayerBottomFragment bar = new AudioPlayerBottomFragment();
        bar.refreshOnAttach();
        // commitNow attaches the bar and creates its view before returning, so findViewById works
        // right after.
        activity.getFragmentManager().beginTransaction().add(frame.getId(), bar).commitNow();
        return bar;
    }

    @Test
    public void playsTheRadioTogglesItAndOpensTheFullPlayer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AudioPlayerBottomFragment bar = host(activity);
        GOAudioManager manager = GOAudioManager.from(activity);

        TextView empty = activity.findViewById(R.id.audioplayer_bottom_empty_text);
        // While nothing plays, the bar shows text 502300.
        assertEquals(GOTextManager.from(activity).getString(502300), empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());

        // The first tap plays the configured radio.
        media("https://radio.example/live.mp3", 3600000);
        AudioPlayerButton button = activity.findViewById(R.id.audioplayer_current_track_zone_player_button);
        // The first tap plays the radio registered just above; without that media info the player
        // could not open the URL.
        button.performClick();
        assertEquals("https://radio.example/live.mp3", manager.getCurrentTrack().getExtraURL());
        // Preparation completes 100 ms after the request, so the looper must advance until the
        // status reaches 1.
        waitUntil(() -> manager.getPlayerStatus() == 1);
        assertEquals(View.GONE, empty.getVisibility());

        // Not premium: the Deezer promotion slides in, until a premium sign-in.
        TextView promotion = activity.findViewById(R.id.audioplayer_promotion_text);
        // The promotion shows while the Deezer status is not premium.
        assertEquals(View.VISIBLE, promotion.getVisibility());
        // A tap on the offer signs in to Deezer whatever plays, here nothing; with no Deezer user it is cancelled.
        manager.release(activity);
        // With playback released, this tap on the bar goes to the offer; it must start no
        // activity, because there is no Deezer user to sign in.
        bar.getView().performClick();
        // Idling runs whatever the tap posted, so the empty-intent check sees its outcome.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Plays again so the bar has a current track for the full-player check below.
        button.performClick();
        waitUntil(() -> manager.getCurrentTrack() != null);
        // The stored status 2 is what the bar reads as premium once notified.
        activity.getSharedPreferences(GOUtils.getDeezer(), Context.MODE_PRIVATE).edit().putInt("status", 2).commit();
        Intent connected = new Intent(GODeezer.ACTION_DEEZER_CHANGE_STATUS);
        connected.addCategory(GODeezer.CATEGORY_DEEZER_STATUS);
        connected.putExtra(GODeezer.DEEZER_EXTRA_CONNECT_STATUS, true);
        // The status broadcast carries the category and connect flag the bar's receiver filters
        // on.
        activity.sendBroadcast(connected);
        // Idling the main looper delivers the broadcast before the visibility check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, promotion.getVisibility());

        // A tap on the bar opens the full player on what plays.
        bar.getView().performClick();
        // With something playing, a tap on the bar starts the blurred modal activity, and its
        // fragment arguments carry PLAYING true.
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(GOBlurModalOneFragmentActivity.class.getName(), full.getComponent().getClassName());
        assertTrue(full.getBundleExtra(GCOneFragmentActivity.EXTRA_FRAGMENT_ARGS).getBoolean("com.allevan.android.goevent.args.PLAYING"));

        // A second button tap toggles playback off, giving status 0 once the looper has run.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, manager.getPlayerStatus());

        activity.findViewById(R.id.audioplayer_current_track_zone_image).performClick();
        // The image opens a market link, and it is the only activity that tap starts.
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void leavesNoReceiverNorFlipBehindWhenRemoved() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AudioPlayerBottomFragment bar = host(activity);
        media("https://radio.example/live.mp3", 3600000);
        activity.findViewById(R.id.audioplayer_current_track_zone_player_button).performClick();
        waitUntil(() -> GOAudioManager.from(activity).getPlayerStatus() == 1);
        // The promotion has slid in; its next flip is due in 6 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The bar is removed while a promotion flip is still pending, about 5 s after the 1 s
        // idle.
        activity.getFragmentManager().beginTransaction().remove(bar).commitNow();
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on other threads during the wait are collected instead of lost.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // The real-time sleep covers the 6 s flip delay, so a flip still scheduled by the
            // removed bar would have its chance to run.
            Thread.sleep(6500);
        } finally {
            // The previous handler is restored even if the sleep is interrupted.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals(List.of(), crashes);
        // Neither the Deezer status receiver nor the playback-state receiver may still be
        // registered after removal.
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(GODeezer.ACTION_DEEZER_CHANGE_STATUS).addCategory(GODeezer.CATEGORY_DEEZER_STATUS)));
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(GOAudioManager.ACTION_PLAYBACK_STATE_CHANGED).addCategory(GOAudioManager.CATEGORY_AUDIO_SERVICE)));
    }
}
