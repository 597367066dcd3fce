/*
 * Robolectric test of the audio mini-player popup, hosted in a plain activity's frame. It wires
 * the popup to its fragment, plays a hand-built track through the shared GOAudioManager, and
 * checks that the popup shows that track, toggles it with its button and opens the full player
 * from its footer. tearDown releases the shared player so playback does not reach other tests.
 */
package com.allevan.android.goevent.modules.base.audio.popup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.goframework.GOBlurModalOneFragmentActivity;
import com.allevan.android.goevent.goframework.audio.GOAudioConstants.AudioType;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;
import com.allevan.android.goevent.goframework.manager.GOAudioManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.widget.AudioPlayerButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.allevan.android.goevent.modules.base.audio.AudioTestSupport.media;
import static com.allevan.android.goevent.modules.base.audio.AudioTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerPopupTest {

    @After
    public void tearDown() {
        GOAudioManager.from(RuntimeEnvironment.getApplication()).release(null);
    }

    @Test
    public void showsTheCurrentTrackTogglesItAndOpensTheFullPlayer() throws Exception {
        // Hosted by a plain activity, as the main screen's popup frame would.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        // The popup is a view added to the frame; its fragment is attached afterwards with empty
        // arguments.
        AudioPlayerPopup popup = new AudioPlayerPopup(activity);
        frame.addView(popup);
        AudioPlayerPopUpFragment fragment = new AudioPlayerPopUpFragment();
        fragment.setArguments(Bundle.EMPTY);
        popup.setFragment(fragment, activity);
        // Runs whatever the fragment attachment posted to the main looper before the track is
        // played.
        shadowOf(Looper.getMainLooper()).idle();

        // 200000 ms of playable media at the track URL; the same duration is set on the item
        // below.
        media("https://cdn.example/lights.mp3", 200000);
        // A single track built by hand, typed as a playlist item whose source is a feed URL, with
        // the name, artist, URL and duration the popup will show.
        GOAudioTrackItem track = new GOAudioTrackItem(AudioType.AudioTypePlaylist, "https://podcasts.example/festival.xml");
        track.setTrackName("Lights");
        track.setArtistName("Nova Drift");
        track.setTrackUrl("https://cdn.example/lights.mp3");
        track.setTrackDuration(200000);
        GOAudioManager manager = GOAudioManager.from(activity);
        manager.playItem(track, new Bundle());

        popup.show();
        AudioPlayerButton button = activity.findViewById(R.id.audioplayer_current_track_zone_player_button);
        waitUntil(() -> manager.getPlayerStatus() == 1);
        assertEquals("Lights", ((TextView) activity.findViewById(R.id.audioplayer_current_track_zone_title)).getText().toString());
        // The subtitle shows the duration as minutes and seconds: 200000 ms = 200 s = 3 min 20 s,
        // hence 3:20.
        assertEquals("3:20", ((TextView) activity.findViewById(R.id.audioplayer_current_track_zone_subtitle2)).getText().toString());
        button.performClick();
        // The popup's button pauses the same player the manager reports on, moving its status from
        // 1 to 0.
        waitUntil(() -> manager.getPlayerStatus() == 0);

        // The footer's first child is the link to the full player.
        TextView seeFullPlayer = (TextView) popup.getFooterLayout().getChildAt(0);
        assertEquals(GOTextManager.from(activity).getString(50300), seeFullPlayer.getText().toString());
        seeFullPlayer.performClick();
        // The full player's start is read from the application's shadow.
        Intent full = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GOBlurModalOneFragmentActivity.class.getName(), full.getComponent().getClassName());
        assertTrue(full.getBooleanExtra(GOBlurModalOneFragmentActivity.EXTRA_BLUR_BACKGROUND, false));
        // The full player is told, through its fragment arguments, that a track is already
        // playing.
        assertTrue(full.getBundleExtra(GCOneFragmentActivity.EXTRA_FRAGMENT_ARGS).getBoolean("com.allevan.android.goevent.args.PLAYING"));
        popup.hide();
    }
}
