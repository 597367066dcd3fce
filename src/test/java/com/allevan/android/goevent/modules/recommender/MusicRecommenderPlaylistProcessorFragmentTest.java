package com.allevan.android.goevent.modules.recommender;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.goframework.util.GOUserSession;
import com.allevan.android.goevent.root.GoeventApplication;
import com.deezer.sdk.model.Track;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.LocalWebServer;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

import static com.allevan.android.goevent.modules.recommender.RecommenderTestSupport.deezerArtist;
import static com.allevan.android.goevent.modules.recommender.RecommenderTestSupport.host;
import static com.allevan.android.goevent.modules.recommender.RecommenderTestSupport.signInDeezer;
import static com.allevan.android.goevent.modules.recommender.RecommenderTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicRecommenderPlaylistProcessorFragmentTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private LocalWebServer server;
    private File root;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ((GoeventApplication) app).flushManagers();
        GOUserSession.clear();
        root = temp.newFolder("root");
        server = new LocalWebServer(root);
        server.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
    }

    @After
    public void tearDown() {
        RxJavaHooks.reset();
        server.stop();
    }

    @Test
    public void anArtistDeezerDoesNotKnowGivesNoTracksButCounts() throws Exception {
        deezerArtist(root, "The Lake Band", 11, 101, 102, 103);
        write(root, "api.deezer.com/search/artist/Nobody_Known/index.json", "{\"data\":[]}");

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
        deezerArtist(root, "The Lake Band", 11, 101, 102);
        write(root, "api.deezer.com/user/me/playlists/index.json", "{\"data\":[{\"id\":77,\"title\":\"my sample festival PLAYLIST\","
                + "\"link\":\"https://www.deezer.com/playlist/77\",\"type\":\"playlist\"}]}");
        write(root, "api.deezer.com/playlist/77/tracks/index.json", "{\"data\":[{\"id\":900,\"type\":\"track\"}]}");
        signInDeezer(root, Robolectric.buildActivity(Activity.class).setup().get(), "manage_library", "delete_library");

        Activity processor = host(MusicRecommenderPlaylistProcessorFragment.class, processorArgs(2, "The Lake Band"));
        assertEquals("https://www.deezer.com/playlist/77",
                shadowOf(processor).getResultIntent().getStringExtra(MusicRecommenderPlaylistProcessorFragment.RESULT_PLAYLIST_URL));
        JSONArray tracks = new JSONObject(GOUserSession.from(app).getGCDeezer().executeRequest("playlist/77/tracks")).getJSONArray("data");
        assertEquals(2, tracks.length());
        assertEquals(101, tracks.getJSONObject(0).getLong("id"));
        assertEquals(102, tracks.getJSONObject(1).getLong("id"));
    }

    private static Bundle processorArgs(int action, String... artists) {
        Bundle args = new Bundle();
        args.putInt(MusicRecommenderPlaylistProcessorFragment.EXTRA_PLAYLIST_PROCESSOR_ACTION, action);
        args.putStringArrayList(MusicRecommenderPlaylistProcessorFragment.EXTRA_RECOMMENDED_ARTISTS_NAMES, new ArrayList<>(Arrays.asList(artists)));
        return args;
    }
}
