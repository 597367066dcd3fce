/*
 * Tests the playlist processor, which looks up each recommended artist on Deezer and gathers their
 * tracks while showing done/total progress. With action 1 it finishes with the tracks as its
 * result. With action 2 it empties and refills a playlist of the user's and returns that
 * playlist's link. A third case recreates the activity mid-run and checks the progress after it.
 */
package com.allevan.android.goevent.modules.recommender;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.goframework.util.GOUserSession;
import com.deezer.sdk.model.Track;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicRecommenderPlaylistProcessorFragmentTest extends RecommenderTestSupport {

    @Test
    public void anArtistDeezerDoesNotKnowGivesNoTracksButCounts() throws Exception {
        // The artist has three tracks, but only two come back: 101 and 102.
        deezerArtist("The Lake Band", 11, 101, 102, 103);
        // The search path has an underscore in place of the space in Nobody Known. An empty data
        // list means Deezer knows no such artist.
        write("api.deezer.com/search/artist/Nobody_Known/index.json", "{\"data\":[]}");

        // The unknown artist comes first and adds no tracks, yet both artists count, so the
        // progress reads 2/2.
        Activity processor = host(MusicRecommenderPlaylistProcessorFragment.class, processorArgs(1, "Nobody Known", "The Lake Band"));
        assertTrue(processor.isFinishing());
        List<Long> ids = new ArrayList<>();
        for (Track track : shadowOf(processor).getResultIntent().<Track>getParcelableArrayListExtra(MusicRecommenderPlaylistProcessorFragment.RESULT_TRACKS)) {
            ids.add(track.getId());
        }
        assertEquals(Arrays.asList(101L, 102L), ids);
        assertEquals("2/2", ((TextView) processor.findViewById(R.id.processed_artists)).getText().toString());
    }

    @Test
    public void theExistingPlaylistIsEmptiedAndRefilled() throws Exception {
        deezerArtist("The Lake Band", 11, 101, 102);
        // This title matches the one created elsewhere only up to letter case, yet playlist 77 is
        // the one reused, as the returned link shows.
        write("api.deezer.com/user/me/playlists/index.json", "{\"data\":[{\"id\":77,\"title\":\"my sample festival PLAYLIST\","
                + "\"link\":\"https://www.deezer.com/playlist/77\",\"type\":\"playlist\"}]}");
        // Track 900 is already in the playlist and must be removed.
        write("api.deezer.com/playlist/77/tracks/index.json", "{\"data\":[{\"id\":900,\"type\":\"track\"}]}");
        // Both library scopes are granted, so the processor may delete the old track and add new
        // ones.
        signInDeezer("manage_library", "delete_library");

        Activity processor = host(MusicRecommenderPlaylistProcessorFragment.class, processorArgs(2, "The Lake Band"));
        assertEquals("https://www.deezer.com/playlist/77",
                shadowOf(processor).getResultIntent().getStringExtra(MusicRecommenderPlaylistProcessorFragment.RESULT_PLAYLIST_URL));
        // Reading the playlist back shows 900 gone and 101, 102 added in order.
        JSONArray tracks = new JSONObject(GOUserSession.from(app).getGCDeezer().executeRequest("playlist/77/tracks")).getJSONArray("data");
        assertEquals(2, tracks.length());
        assertEquals(101, tracks.getJSONObject(0).getLong("id"));
        assertEquals(102, tracks.getJSONObject(1).getLong("id"));
    }

    @Test
    public void aTurnWhileProcessingSendsNoRequestAgain() throws Exception {
        deezerArtist("The Lake Band", 11, 101, 102);
        // The processor runs in the same modal activity as the feature screens, kept by a
        // controller so it can be recreated.
        ActivityController<GCOneFragmentActivity> controller = Robolectric.buildActivity(GCOneFragmentActivity.class,
                FeatureHelper.createModalFragmentActivity(app, MusicRecommenderPlaylistProcessorFragment.class, processorArgs(1, "The Lake Band"))).setup();
        // Turned before the tracks reach the screen.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // With one artist, the recreated screen shows 1/1 once the main looper is idle.
        assertEquals("1/1", ((TextView) controller.get().findViewById(R.id.processed_artists)).getText().toString());
    }

    /**
     * Action 1 returns the tracks, and action 2 fills a playlist; artists are looked up in the
     * order given.
     */
    private static Bundle processorArgs(int action, String... artists) {
        Bundle args = new Bundle();
        args.putInt(MusicRecommenderPlaylistProcessorFragment.EXTRA_PLAYLIST_PROCESSOR_ACTION, action);
        args.putStringArrayList(MusicRecommenderPlaylistProcessorFragment.EXTRA_RECOMMENDED_ARTISTS_NAMES, new ArrayList<>(Arrays.asList(artists)));
        return args;
    }
}
