/*
 * Serves a videos list from a temporary folder through a LocalWebServer and opens the videos
 * feature. It then runs the VideosService sync the screen starts and checks the list rows, the
 * empty and error states, and what a tap on a row does. setUp builds the folder path the sync
 * requests index.json from, so publish writes there, and deleting the file makes the next sync
 * fail. Each test gets its own server, which tearDown stops before releasing the audio player.
 */
package com.allevan.android.goevent.modules.videos;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;
import com.allevan.android.goevent.goframework.manager.GOAudioManager;
import com.allevan.android.goevent.root.GoeventApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import localserver.LocalWebServer;

import static com.allevan.android.goevent.modules.base.audio.AudioTestSupport.media;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideosListFragmentTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private LocalWebServer server;
    private File videos;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ((GoeventApplication) app).flushManagers();
        // The nested folders mirror the request path under the server root where the sync finds
        // index.json.
        videos = temp.newFolder("root", "api1.example", "videos", "sampleevent-2016", "list", "lang-1", "android");
        // The server serves everything under root, including the thumbnail the first test copies
        // there.
        server = new LocalWebServer(new File(temp.getRoot(), "root"));
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
        // Releases the player the first test starts, so it does not carry into later tests.
        GOAudioManager.from(app).release(null);
    }

    @Test
    public void syncedVideosAreListedAndATapOpensOne() throws Exception {
        // A bundled PNG becomes the thumbnail file the first video's URL points to.
        try (InputStream png = app.getAssets().open("images/alw_video_overlay.png")) {
            Files.copy(png, new File(temp.getRoot(), "root/thumb7.png").toPath());
        }
        // The two entries differ in hosted_by and thumbnail, and the second has a date without a
        // time; the checks expect an overlay on the first row only. The thumbnail URL is built on
        // the goevent.server system property.
        publish("[{\"goevent_id\": 7, \"title\": \"Opening night\", \"copyright\": \"Lake Films\", \"video_url\": \"https://videos.example/7\","
                + " \"datetime\": \"2016-07-08 21:00:00\", \"thumbnail_url\": \"" + System.getProperty("goevent.server") + "/thumb7.png\", \"hosted_by\": 1},"
                + " {\"goevent_id\": 8, \"title\": \"Backstage\", \"copyright\": \"Barn TV\", \"video_url\": \"https://videos.example/8\","
                + " \"datetime\": \"2016-07-09\", \"thumbnail_url\": null, \"hosted_by\": 0}]");
        GCOneFragmentActivity activity = openAndSync();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("Opening night", text(first, R.id.list_cell_title));
        assertEquals("Lake Films", text(first, R.id.list_cell_subtitle));
        // The datetime shows as day, month name and year; the time of day is not shown.
        assertEquals("8 July 2016", text(first, R.id.list_cell_subtitle2));
        assertNotNull(((ImageView) first.findViewById(R.id.list_cell_image_overlay)).getDrawable());
        assertNull(((ImageView) list.getChildAt(1).findViewById(R.id.list_cell_image_overlay)).getDrawable());
        ImageView thumbnail = first.findViewById(R.id.list_cell_image);
        // Loaded in the background, the thumbnails are shown in a batch.
        for (int i = 0; i < 100 && thumbnail.getDrawable() == null; i++) {
            // Sleeping lets the loader thread run, and idling then delivers its result, for up to
            // 100 tries of 20 ms.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNotNull(thumbnail.getDrawable());

        // A tap stops the audio; the first row opens the first video, even after the second row was bound last.
        media("https://radio.example/live.mp3", 3600000);
        // Live audio is playing before the tap, so player status 0 afterwards shows the tap
        // stopped it.
        GOAudioManager.from(app).playItem(new GOAudioTrackItem(GOAudioConstants.AudioType.AudioTypeLive, "https://radio.example/live.mp3"), new Bundle());
        long id = list.getItemIdAtPosition(0);
        // Binding row 1 last checks that the click uses the clicked position, not the last row
        // bound.
        list.getAdapter().getView(1, null, list);
        list.performItemClick(first, 0, id);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://videos.example/7", video.getDataString());
        // The tap is logged under the GOMetrics tag with the video id.
        assertTrue(metrics().contains("view /media/video/7"));
        assertEquals(0, GOAudioManager.from(app).getPlayerStatus());
    }

    @Test
    public void emptyListAndFailedSyncShowTheirStates() throws Exception {
        publish("[]");
        GCOneFragmentActivity activity = openAndSync();
        assertEquals("No videos yet", text(activity.getWindow().getDecorView(), R.id.stateful_view_title));
        assertEquals(View.GONE, activity.findViewById(android.R.id.list).getVisibility());

        // With index.json gone the sync fails, and the reopened screen shows the network error
        // state.
        new File(videos, "index.json").delete();
        activity = openAndSync();
        assertEquals("Error", text(activity.getWindow().getDecorView(), R.id.stateful_view_title));
        assertEquals("Please check your network connection and try again.",
                text(activity.getWindow().getDecorView(), R.id.stateful_view_subtitle));
    }

    private void publish(String json) throws IOException {
        Files.write(new File(videos, "index.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Opens the "videos" feature, runs the sync service it starts and waits for the list to load.
     */
    private GCOneFragmentActivity openAndSync() throws InterruptedException {
        // Resolves the same fragment class and arguments the app uses for the videos feature.
        FeatureHelper.FragmentIntent feature = FeatureHelper.getFragmentIntentForFeature(app, "videos");
        GCOneFragmentActivity activity = Robolectric.buildActivity(GCOneFragmentActivity.class,
                FeatureHelper.createModalFragmentActivity(app, feature.clzz, feature.args)).setup().get();
        // Robolectric only records started services, so the last one the screen started is checked
        // to be VideosService and run by hand.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        Intent sync = started.get(started.size() - 1);
        assertEquals(VideosService.class.getName(), sync.getComponent().getClassName());
        Robolectric.buildIntentService(VideosService.class, sync).create().get().onHandleIntent(sync);
        // The list loads in the background.
        View loading = activity.findViewById(R.id.stateful_view_progress);
        // Waits at most 100 times 20 ms for the progress view to hide, idling first each time so
        // posted results apply.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (loading.getVisibility() != View.VISIBLE) {
                break;
            }
            Thread.sleep(20);
        }
        // One more idle lets the list lay out its rows after the progress view hides.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Joins the message of every GOMetrics log entry, one per line, so a test can search them.
     */
    private static String metrics() {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GOMetrics")) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }
}
