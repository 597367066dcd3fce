/*
 * Robolectric tests of the Discover grid: the order of its items before and after the festival,
 * the on-air and day-header layout during it, its reload every minute and how that reload stops,
 * and how its cells open a detail and drive the shared audio player. DiscoverTestData writes the
 * artists, shows, festival days and configuration into the app's data. open() then starts the
 * discover feature and waits for the grid's first items. The items helper reads each child back as
 * "festival", "day <text>" or a cell title, and cell and playerLevel use that same index to reach
 * a child. setUp flushes the app's managers and clears the discoverables so each test starts from
 * empty data.
 */
package com.allevan.android.goevent.modules.base.discover;

import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.Constants;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;
import com.allevan.android.goevent.goframework.manager.GOAudioManager;
import com.allevan.android.goevent.modules.base.detail.GODetailFragment;
import com.allevan.android.goevent.modules.base.discover.models.CellModel;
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
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import localserver.LocalWebServer;

import static com.allevan.android.goevent.modules.base.audio.AudioTestSupport.media;
import static com.allevan.android.goevent.modules.base.audio.AudioTestSupport.waitUntil;
import static com.allevan.android.goevent.modules.base.audio.AudioTestSupport.write;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiscoverFragmentTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    /**
     * Set by each call to open(), so lifecycle steps act on the screen opened last.
     */
    private ActivityController<GCOneFragmentActivity> controller;
    private GCOneFragmentActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ((GoeventApplication) app).flushManagers();
        DiscoverTestData.clearDiscoverables(app);
    }

    @After
    public void tearDown() {
        // Releases the shared player, which the play-button test leaves set up.
        GOAudioManager.from(app).release(null);
    }

    @Test
    public void beforeAndAfterTheEventDiscoverablesFollowTheSortOrder() throws Exception {
        // Two artists have sort positions (Zed Zone 2, Mika Bloom 1); Aqua Echo and the event have
        // none.
        DiscoverTestData.artist(app, 41, "Zed Zone", 2);
        DiscoverTestData.artist(app, 42, "Aqua Echo", null);
        DiscoverTestData.artist(app, 43, "Mika Bloom", 1);
        DiscoverTestData.event(app, 44, "Bike Parade", null);
        // Festival days 1 to 3 lie ahead of today, so the grid shows the before-the-event state.
        DiscoverTestData.festivalDays(app, 1, 3);

        DiscoverTestData.config(app, "discover_sortorder", "0");
        // Order 0 puts the festival header first, then every item by name: Aqua Echo, Bike Parade,
        // Mika Bloom, Zed Zone.
        assertEquals(asList("festival", "Aqua Echo", "Bike Parade", "Mika Bloom", "Zed Zone"), items(open()));
        DiscoverTestData.config(app, "discover_sortorder", "1");
        // Order 1 lists the positioned items by position (Mika Bloom 1, Zed Zone 2), then the rest
        // by name.
        assertEquals(asList("festival", "Mika Bloom", "Zed Zone", "Aqua Echo", "Bike Parade"), items(open()));

        // Moving the days behind today switches the grid to the after-the-event state.
        DiscoverTestData.festivalDays(app, -3, -1);
        DiscoverTestData.config(app, "discover_sortorder", "2");
        List<String> items = items(open());
        assertEquals(asList("festival", "Mika Bloom", "Zed Zone"), items.subList(0, 3));
        // Order 2 keeps the positioned items first but leaves the rest in no fixed order, so only
        // their set is compared.
        assertEquals(new HashSet<>(asList("Aqua Echo", "Bike Parade")), new HashSet<>(items.subList(3, 5)));
        DiscoverTestData.config(app, "discover_sortorder", "3");
        // Order 3 fixes no order at all; only the set of items is checked.
        assertEquals(new HashSet<>(asList("festival", "Aqua Echo", "Bike Parade", "Mika Bloom", "Zed Zone")), new HashSet<>(items(open())));
    }

    @Test
    public void duringTheEventShowsOnAirThenNextWithDayHeadersAndReloadsEveryMinute() throws Exception {
        // Days -1 to 1 put today inside the festival, so shows are laid out by time.
        DiscoverTestData.festivalDays(app, -1, 1);
        // Show start and end are minutes from now: Ended ran from 3 h to 2 h ago, Live runs from
        // 30 min ago to 30 min ahead, Next starts in an hour, and Tomorrow starts a day and an
        // hour from now.
        DiscoverTestData.show(app, 51, "Ended", -180, -120);
        DiscoverTestData.show(app, 52, "Live", -30, 30);
        DiscoverTestData.show(app, 53, "Next", 60, 120);
        DiscoverTestData.show(app, 54, "Tomorrow", 24 * 60 + 60, 24 * 60 + 120);
        RecyclerView grid = open();

        List<String> items = items(grid);
        List<String> cells = new ArrayList<>(items);
        // Strips headers to check that the shows alone come in start order.
        cells.removeIf(item -> item.equals("festival") || item.startsWith("day "));
        assertEquals(asList("Ended", "Live", "Next", "Tomorrow"), cells);
        assertTrue(items.get(0).startsWith("day "));
        // The festival header goes before the first show on air (and its day's header, if any).
        int onAir = items.indexOf("Live");
        // The festival header sits right before Live, or before Live's day header when one is
        // shown there.
        assertEquals("festival", items.get(items.get(onAir - 1).startsWith("day ") ? onAir - 2 : onAir - 1));
        assertTrue(items.get(items.indexOf("Tomorrow") - 1).startsWith("day "));

        View live = cell(grid, "Live");
        assertEquals(View.VISIBLE, live.findViewById(R.id.discover_cell_on_air).getVisibility());
        assertTrue(((TextView) live.findViewById(R.id.discover_cell_subtitle)).getText().toString().endsWith(" - Main Stage"));
        // A finished show's image is dimmed with a colour filter; an upcoming one has none.
        assertNotNull(((ImageView) cell(grid, "Ended").findViewById(R.id.discover_cell_image)).getColorFilter());
        assertEquals(View.GONE, cell(grid, "Next").findViewById(R.id.discover_cell_on_air).getVisibility());
        assertNull(((ImageView) cell(grid, "Next").findViewById(R.id.discover_cell_image)).getColorFilter());

        // A minute after the load, the grid loads again.
        DiscoverTestData.show(app, 55, "Surprise set", -10, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Half a minute in, no reload has happened yet, so the new show is absent.
        assertTrue(!items(grid).contains("Surprise set"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // At the full minute the reload runs and the new show appears.
        waitUntil(() -> items(grid).contains("Surprise set"));

        // Left and taken up again, the grid goes on loading every minute.
        controller.pause().stop().start().resume();
        DiscoverTestData.show(app, 56, "Late set", -5, 55);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitUntil(() -> items(grid).contains("Late set"));
    }

    @Test
    public void closedOutsideTheEventItLeavesNothingRunning() throws Exception {
        DiscoverTestData.artist(app, 41, "Zed Zone", 2);
        DiscoverTestData.festivalDays(app, 1, 3);
        open();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // After two idle minutes nothing is left in the main looper's queue, so the destroyed
        // screen scheduled no further reload.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void duringTheEventACellWithoutSubtitleShowsNone() {
        DiscoverAdapter adapter = new DiscoverAdapter(app);
        // In the during-the-event period the cell binds its subtitle, including the case where the
        // subtitle is empty.
        adapter.setCurrentPeriod(Constants.GOSchedulePeriod.During);
        RecyclerView grid = new RecyclerView(app, null);
        grid.setAdapter(adapter);
        CellModel cell = new CellModel();
        cell.subtitle = "20:00 - Main Stage";
        adapter.setCellModels(new ArrayList<>(asList(cell)));
        adapter.notifyDataSetChanged();
        // The same cell, rebound with an empty subtitle, must hide the view it showed on the first
        // bind.
        cell.subtitle = "";
        adapter.notifyItemChanged(0);
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.discover_cell_subtitle).getVisibility());
    }

    @Test
    public void aCellOpensItsDetailAndItsPlayButtonFollowsThePlayer() throws Exception {
        File root = temp.newFolder("root");
        LocalWebServer server = new LocalWebServer(root);
        server.start();
        try {
            media("https://cdn.example/11.mp3", 30000);
            write(root, "api.deezer.com/radio/113/tracks", "{\"data\": [{\"id\": 11, \"type\": \"track\", \"title\": \"Lights\","
                    + " \"link\": \"https://www.deezer.com/track/11\", \"preview\": \"https://cdn.example/11.mp3\", \"stream\": \"false\","
                    + " \"duration\": 200, \"artist\": {\"id\": 27, \"name\": \"Zed Zone\", \"type\": \"artist\"}}]}");
            // Zed Zone has a web link and a Deezer radio link; the radio's single track is served
            // by the local server.
            DiscoverTestData.artist(app, 41, "Zed Zone", 1, "https://zed.example", "https://www.deezer.com/radio/radio-113");
            DiscoverTestData.festivalDays(app, 1, 3);
            RecyclerView grid = open();
            View zed = cell(grid, "Zed Zone");

            zed.performClick();
            Intent detail = shadowOf(activity).getNextStartedActivity();
            // Tapping a cell opens the detail fragment with the artist's type 2 and id 41.
            assertEquals(GODetailFragment.class.getName(), detail.getStringExtra(GCOneFragmentActivity.EXTRA_FRAGMENT_CLASS));
            Bundle args = detail.getBundleExtra(GCOneFragmentActivity.EXTRA_FRAGMENT_ARGS);
            assertEquals(2, args.getInt("com.allevan.android.goevent.extra.GOEVENT_TYPE"));
            assertEquals(41, args.getInt("com.allevan.android.goevent.extra.GOEVENT_ID"));

            // Play: loading, then the radio plays (a stop button, as a radio cannot pause).
            zed.findViewById(R.id.discover_cell_player_button).performClick();
            // Right after the click the button's drawable is at level 2, before the radio plays,
            // and the current track already carries the radio URL.
            assertEquals(2, playerLevel(grid, "Zed Zone"));
            assertEquals("https://www.deezer.com/radio/radio-113", GOAudioManager.from(app).getCurrentTrack().getExtraURL());
            waitUntil(() -> GOAudioManager.from(app).getPlayerStatus() == 1);
            shadowOf(Looper.getMainLooper()).idle();
            // Once the status is 1, the button moves to level 3.
            assertEquals(3, playerLevel(grid, "Zed Zone"));

            // The cell is looked up again, as the grid may have rebound its children since the
            // first click.
            cell(grid, "Zed Zone").findViewById(R.id.discover_cell_player_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, GOAudioManager.from(app).getPlayerStatus());
            // A second click stops playback: status 0 and the button back to level 0.
            assertEquals(0, playerLevel(grid, "Zed Zone"));

            // Another artist's list, started at its second track elsewhere (as from its detail's Listen link) while a
            // Discover screen is behind: when that screen's view is made again (back through the back stack), the
            // track goes on, with no sync.
            DiscoverTestData.artist(app, 42, "Nova Drift", 2, "https://soundcloud.com/nova-drift");
            ArrayList<GOAudioTrackItem> tracks = new ArrayList<>();
            for (int id = 21; id <= 22; id++) {
                media("https://cdn.example/" + id + ".mp3", 30000);
                GOAudioTrackItem track = new GOAudioTrackItem(GOAudioConstants.AudioType.AudioTypeSoundcloud, "https://soundcloud.com/nova-drift");
                track.setTrackUrl("https://cdn.example/" + id + ".mp3");
                tracks.add(track);
            }
            // Starts the two-track list at index 1, so 22.mp3 is the current track.
            GOAudioManager.from(app).playItems(tracks, 1, new Bundle());
            waitUntil(() -> GOAudioManager.from(app).getPlayerStatus() == 1);
            open();
            // Clears the services recorded so far, so the check below sees only what the detach
            // and attach start.
            shadowOf(app).clearStartedServices();
            Fragment discover = activity.getFragmentManager().getFragments().get(0);
            activity.getFragmentManager().beginTransaction().detach(discover).commitNow();
            // Detaching and attaching the fragment recreates its view, as a return through the
            // back stack does.
            activity.getFragmentManager().beginTransaction().attach(discover).commitNow();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(app).getNextStartedService());
            // The view's recreation started no service and left the second track playing.
            assertEquals("https://cdn.example/22.mp3", GOAudioManager.from(app).getCurrentTrack().getTrackUrl());
        } finally {
            // The server is stopped in finally, as this test starts it itself rather than through
            // setUp.
            server.stop();
        }
    }

    /**
     * Opens the "discover" feature and waits for its grid to load.
     */
    private RecyclerView open() throws InterruptedException {
        FeatureHelper.FragmentIntent feature = FeatureHelper.getFragmentIntentForFeature(app, "discover");
        // Builds the feature's fragment into a modal activity and runs it through setup.
        controller = Robolectric.buildActivity(GCOneFragmentActivity.class,
                FeatureHelper.createModalFragmentActivity(app, feature.clzz, feature.args)).setup();
        activity = controller.get();
        RecyclerView grid = activity.findViewById(R.id.grid);
        // Waits until the first load has put at least one item into the grid.
        waitUntil(() -> grid.getChildCount() > 0);
        return grid;
    }

    /**
     * The grid's items: "festival", "day <text>" or a cell's title.
     */
    private static List<String> items(RecyclerView grid) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            TextView title = item.findViewById(R.id.discover_cell_title);
            TextView day = item.findViewById(R.id.discover_header_text);
            // A child with a cell title is a cell; otherwise it is a header, named by its day text
            // when that text is shown and "festival" when it is hidden.
            items.add(title != null ? title.getText().toString()
                    : day.getVisibility() == View.VISIBLE ? "day " + day.getText() : "festival");
        }
        return items;
    }

    private static View cell(RecyclerView grid, String title) {
        // The index in items matches the child index, since both walk the grid's children in the
        // same order.
        return grid.getChildAt(items(grid).indexOf(title));
    }

    private static int playerLevel(RecyclerView grid, String title) {
        // The play button's state is read as its drawable's level.
        return ((ImageView) cell(grid, title).findViewById(R.id.discover_cell_player_button)).getDrawable().getLevel();
    }
}
