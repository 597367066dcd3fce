/*
 * Marks favourites from detail screens and through the manager's editor, then builds fresh
 * GOFavoriteManager instances to check that artists, events and shows are stored and read back as
 * id sets. A listener on the shared manager records each change as true for an addition and false
 * for a removal.
 */
package com.allevan.android.goevent.goframework.manager;

import android.app.Activity;
import android.app.Application;
import android.widget.Button;

import com.allevan.android.goevent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.allevan.android.goevent.modules.base.detail.GODetailFragmentTest.openDetail;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GOFavoriteManagerTest {

    @Test
    public void favouriteSwitchOnTheDetailScreenIsKept() {
        Application app = RuntimeEnvironment.getApplication();
        List<Boolean> told = new ArrayList<>();
        // told collects, in order, the boolean the listener receives at each change.
        GOFavoriteManager.from(app).addFavoriteListener(told::add);

        // Artists and events without photos: Kai Rivers (8) and the Sunday Brunch Session (3).
        Button artist = openDetail(2, 8).findViewById(R.id.detail_favorite_button);
        // One click adds the artist and switches the button label.
        artist.performClick();
        assertEquals("Remove from my favourites", artist.getText().toString());
        openDetail(0, 3).<Button>findViewById(R.id.detail_favorite_button).performClick();
        // Adds show id 3 through the editor; its commit also notifies the listener, giving the
        // third true in told.
        GOFavoriteManager.from(app).edit().addBaseObject("Mila Stone", 1, 3).commit();

        // A new manager, as after a restart, reads them back.
        GOFavoriteManager restarted = new GOFavoriteManager(app);
        assertEquals(Collections.singleton("8"), restarted.getArtists());
        assertEquals(Collections.singleton("3"), restarted.getEvents());
        assertEquals(Collections.singleton("3"), restarted.getShows());

        // A second click removes the artist again; a new manager then reads an empty artist set.
        artist.performClick();
        assertEquals("Add to my favourites", artist.getText().toString());
        assertEquals(Collections.emptySet(), new GOFavoriteManager(app).getArtists());
        assertEquals(Arrays.asList(true, true, true, false), told);
        // Reopening event 3 shows it is still a favourite after the artist was removed.
        Activity again = openDetail(0, 3);
        assertEquals("Remove from my favourites", again.<Button>findViewById(R.id.detail_favorite_button).getText().toString());
    }
}
