/*
 * Robolectric tests of the Discover screen's provider. Each test writes festival dates, artists,
 * shows and settings into the event database through DiscoverTestData. It then builds a fresh
 * DiscoverProvider on a new activity and checks either the schedule period from getState or the
 * models the provider hands to its listener. setUp clears every discoverable row before each test,
 * so only the rows a test inserts reach the provider. load runs a provider and pumps the main
 * looper until the listener fires.
 */
package com.allevan.android.goevent.modules.base.discover;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.allevan.android.goevent.derivation.Constants.GOSchedulePeriod;
import com.allevan.android.goevent.modules.base.discover.models.CellModel;
import com.allevan.android.goevent.modules.base.discover.models.FestivalHeaderModel;
import com.allevan.android.goevent.modules.base.discover.models.Model;
import com.allevan.android.goevent.root.GoeventApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiscoverProviderTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ((GoeventApplication) app).flushManagers();
        // Sets discoverable to 0 on every artist and event already in the database, so the loaded
        // models hold only what each test inserts.
        DiscoverTestData.clearDiscoverables(app);
    }

    @Test
    public void periodFollowsTheFestivalDatesAndTheShows() throws Exception {
        // Gives the provider one discoverable artist to list when it loads.
        DiscoverTestData.artist(app, 41, "Zed Zone", null);
        DiscoverTestData.festivalDays(app, 1, 3);
        // The festival runs from tomorrow to three days ahead, so the provider reports Before and
        // the header uses the beforeduring image.
        assertEquals(GOSchedulePeriod.Before, new DiscoverProvider(activity()).getState());
        assertEquals("discover_header_beforeduring_en", festivalHeader(load()));

        DiscoverTestData.festivalDays(app, -3, -1);
        // A festival that ended yesterday gives After and the after header image.
        assertEquals(GOSchedulePeriod.After, new DiscoverProvider(activity()).getState());
        assertEquals("discover_header_after_en", festivalHeader(load()));

        // During the festival dates, once every show has ended (the bundled 2016 ones), Discover is After.
        DiscoverTestData.festivalDays(app, -1, 1);
        assertEquals(GOSchedulePeriod.After, new DiscoverProvider(activity()).getState());
        // A show from one hour ahead to two hours ahead moves the period to During. So During
        // needs festival dates around today plus a show that has not yet ended.
        DiscoverTestData.show(app, 51, "Late Comets", 60, 120);
        assertEquals(GOSchedulePeriod.During, new DiscoverProvider(activity()).getState());
        // The same dates and show give Before instead of During once this setting holds the string
        // false.
        DiscoverTestData.config(app, "discover_during_mode", "false");
        assertEquals(GOSchedulePeriod.Before, new DiscoverProvider(activity()).getState());
    }

    @Test
    public void showsAreOnAirFromTheirStartToTheirEnd() throws Exception {
        DiscoverTestData.festivalDays(app, -1, 1);
        // Offsets are in minutes from now, so this show ended an hour ago and the next one is
        // running now.
        DiscoverTestData.show(app, 51, "Ended", -120, -60);
        DiscoverTestData.show(app, 52, "Live", -30, 30);
        DiscoverTestData.show(app, 53, "Next", 60, 120);
        // Without an end a show lasts 75 minutes.
        DiscoverTestData.show(app, 54, "Live without end", -60, null);
        // Started 90 minutes ago, so the 75-minute default ended it 15 minutes ago. The show
        // without an end that started 60 minutes ago still has 15 minutes left.
        DiscoverTestData.show(app, 55, "Ended without end", -90, null);

        // Maps each cell's title to its onAir value. The titles here are unique, so no entry
        // overwrites another.
        Map<String, Integer> onAir = new HashMap<>();
        for (Model model : load()) {
            if (model instanceof CellModel) {
                onAir.put(((CellModel) model).title, ((CellModel) model).onAir);
            }
        }
        // onAir reuses the GOSchedulePeriod values: a show already over carries Before's value and
        // one still to come carries After's.
        assertEquals(GOSchedulePeriod.Before.getValue(), (int) onAir.get("Ended"));
        assertEquals(GOSchedulePeriod.Before.getValue(), (int) onAir.get("Ended without end"));
        assertEquals(GOSchedulePeriod.During.getValue(), (int) onAir.get("Live"));
        assertEquals(GOSchedulePeriod.During.getValue(), (int) onAir.get("Live without end"));
        assertEquals(GOSchedulePeriod.After.getValue(), (int) onAir.get("Next"));
    }

    /**
     * A new, fully set-up activity for each provider, since the provider is built from an
     * activity.
     */
    private Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Runs a provider of a new screen and waits for its models.
     */
    private ArrayList<Model> load() throws InterruptedException {
        // Holder the anonymous listener can fill; only its first list is returned.
        final ArrayList<ArrayList<Model>> loaded = new ArrayList<>();
        DiscoverProvider provider = new DiscoverProvider(activity());
        provider.setDiscoverListener(new DiscoverProvider.DiscoverListener() {
            @Override
            public void discoverCellsLoaded(ArrayList<Model> cells, Integer headerIndex) {
                loaded.add(cells);
            }

            @Override
            public void discoverCellsLoadError() {
                // A load error throws from the callback, so the test fails there.
                throw new AssertionError("Discover failed to load");
            }
        });
        provider.run();
        // Polls up to 250 times, 20 ms apart (about five seconds), idling the main looper each
        // time so the listener call gets delivered. It stops as soon as the first list arrives.
        for (int i = 0; i < 250 && loaded.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Reaching the end of the polling with nothing loaded fails here instead of returning from
        // an empty holder.
        assertTrue("Discover loaded", !loaded.isEmpty());
        return loaded.get(0);
    }

    /**
     * Returns the image name of the first festival header model, or null when the list has none.
     */
    private static String festivalHeader(ArrayList<Model> models) {
        for (Model model : models) {
            if (model instanceof FestivalHeaderModel) {
                return ((FestivalHeaderModel) model).imageName;
            }
        }
        return null;
    }
}
