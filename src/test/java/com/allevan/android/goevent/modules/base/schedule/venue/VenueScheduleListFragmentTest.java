/*
 * Opens the venue schedule for venue id 2 in a modal fragment activity using the open and texts
 * helpers from GODetailFragmentTest. It checks the venue header and its shows in order, then
 * clicks one show and checks the detail screen that the click starts.
 */
package com.allevan.android.goevent.modules.base.schedule.venue;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.modules.base.audio.AudioTestSupport;
import com.allevan.android.goevent.modules.base.detail.GODetailFragmentTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.allevan.android.goevent.modules.base.detail.GODetailFragmentTest.open;
import static com.allevan.android.goevent.modules.base.detail.GODetailFragmentTest.texts;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VenueScheduleListFragmentTest {

    /**
     * A rule, so the local server runs around the test although the test writes nothing to it.
     */
    @Rule
    public AudioTestSupport.LocalServer photos = new AudioTestSupport.LocalServer();

    @Test
    public void venueShowsOpenTheirDetail() {
        Bundle args = new Bundle();
        // The expected texts below depend on the database content for venue id 2.
        args.putInt("com.allevan.android.goevent.extra.VENUE_ID", 2);
        args.putBoolean("com.allevan.android.goevent.extra.HAS_DATA", true);
        Activity schedule = open(FeatureHelper.createModalFragmentActivity(RuntimeEnvironment.getApplication(), VenueScheduleListFragment.class, args));
        String shows = texts(schedule);
        // The visible strings come one per line: the venue's header and link, then each show's
        // title and time.
        assertTrue(shows, shows.startsWith("Forest Stage\nUnder the trees\nWorkshops by day, concerts by night.\nfestival.example/forest\n"
                + "Drum Workshop\nFri 8 Jul - 16:00\nKids Disco\nSat 9 Jul - 14:00\nAmber Fields\nSat 9 Jul - 18:00\n"));

        // Row 3 under the header and the venue's link: Amber Fields, an artist.
        ListView list = schedule.findViewById(android.R.id.list);
        // Positions 0 and 1 are the header and the link, so 2, 3 and 4 are the three shows in the
        // order asserted above. The view argument can be null because the click goes to the list's
        // listener.
        list.performItemClick(null, 4, 0);
        // The click starts a separate detail activity; it is read from the shadow and opened to
        // collect its texts.
        String detail = texts(open(shadowOf(schedule).getNextStartedActivity()));
        assertTrue(detail, detail.startsWith("Amber Fields\nFolk rock\nAdd to my favourites\nSat 9 Jul - 18:00\nForest Stage\n"));
    }
}
