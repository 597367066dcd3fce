/*
 * Robolectric test of the detail screens, opened as modal activities the way the app opens them,
 * with an object type and id in the fragment arguments. The static helpers are reused by other
 * detail tests. openDetail and open start the activity and run its loaders to completion on the
 * spot. texts flattens the list into the visible texts of its header and rows, in order, so each
 * screen can be checked as one string. The local server rule answers the photo requests with
 * nothing.
 */
package com.allevan.android.goevent.modules.base.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.DetailViewConfiguration;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.modules.base.audio.AudioTestSupport.LocalServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GODetailFragmentTest {

    /** Schedule photos are asked of a local server, which has none. */
    @Rule
    public LocalServer photos = new LocalServer();

    /** The detail screen of an object, as the app opens it: a modal. */
    public static Activity openDetail(int type, int id) {
        // The detail fragment class is chosen from the type by DetailViewConfiguration.
        Bundle args = new Bundle();
        args.putInt("com.allevan.android.goevent.extra.GOEVENT_TYPE", type);
        args.putInt("com.allevan.android.goevent.extra.GOEVENT_ID", id);
        return open(FeatureHelper.createModalFragmentActivity(RuntimeEnvironment.getApplication(), DetailViewConfiguration.getDetailClassForType(type), args));
    }

    /** Starts the modal activity of the intent, its loaders run through. */
    public static Activity open(Intent intent) {
        // Makes AsyncTasks run inline on the calling thread, so loaders finish during setup
        // instead of waiting on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity activity = Robolectric.buildActivity(GCOneFragmentActivity.class, intent).setup().get();
        // Delivers any results that loaders posted back to the main looper, so the list is filled
        // before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The shown texts of the screen's list: its header, then each row. */
    public static String texts(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built anew from the adapter, so the texts reflect the data, not what
            // happens to be laid out on screen.
            collect(list.getAdapter().getView(i, null, list), texts);
        }
        return texts.toString();
    }

    /**
     * Walks the view tree depth first, appending each visible TextView's text and a newline; a
     * hidden view and everything under it are skipped, as the loop stops when the parent is not
     * visible.
     */
    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void detailScreensShowTheObjectAndItsShows() {
        String event = texts(openDetail(0, 1));
        // Header texts come first, then the rows, each ending in a newline.
        assertEquals("Drum Workshop\nLearn a rhythm in one hour\nAdd to my favourites\nDrums are provided.\nFri 8 Jul - 16:00\nForest Stage\n", event);

        // A venue has no favourite switch; a show after midnight belongs to the day before.
        String venue = texts(openDetail(4, 3));
        assertTrue(venue, venue.startsWith("Club Tent\nLate sets\nMila Stone\nFri 8 Jul - 23:30\nLow Tide Crew\nFri 8 Jul - 01:30\nKai Rivers\nSat 9 Jul - 23:00\n"));

        // An id with no stored object leaves the list hidden and shows the empty state in its
        // place.
        Activity unknown = openDetail(2, 99);
        assertEquals(View.GONE, unknown.findViewById(android.R.id.list).getVisibility());
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.stateful_view).getVisibility());
        assertEquals("Nothing to show yet", ((TextView) unknown.findViewById(R.id.stateful_view_title)).getText().toString());
    }
}
