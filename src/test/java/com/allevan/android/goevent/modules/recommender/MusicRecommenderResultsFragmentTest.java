/*
 * Tests the results screen over recommendations stored in the user data provider. Perfect matches
 * are listed first, each section under a count header, and a tap opens the artist's detail.
 * Refresh returns to the welcome screen. Without results, an editorial playlist is offered. Listen
 * and add start the playlist processor for result code 40061. Its answer is handed back, and the
 * screen then opens the full audio player in a blur modal. Stored rows and the has-results flag
 * are set by showResults before the screen is hosted.
 */
package com.allevan.android.goevent.modules.recommender;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.goframework.GOBlurModalOneFragmentActivity;
import com.allevan.android.goevent.goframework.provider.UserDataContract;
import com.allevan.android.goevent.goframework.util.GOUserSession;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.audio.player.AudioPlayerFullFragment;
import com.allevan.android.goevent.modules.base.detail.GODetailFragment;
import com.deezer.sdk.model.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicRecommenderResultsFragmentTest extends RecommenderTestSupport {

    @Test
    public void perfectMatchesComeFirstATapOpensTheArtistAndRestartGoesBackToWelcome() {
        // Rows are id, title, perfect-match flag and the artist they were recommended because of.
        // Row 1 is the only perfect match.
        Activity activity = showResults(row(1, "The Paper Lanterns", 1, null), row(3, "Night Owls", 0, "The Paper Lanterns"),
                row(4, "Dune Walkers", 0, "Night Owls"));
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("1 perfect match", text(cell(list, 0), R.id.list_cell_header));
        View second = cell(list, 1);
        assertEquals("2 other recommendations", text(second, R.id.list_cell_header));
        assertEquals("Because you like The Paper Lanterns", text(second, R.id.list_cell_subtitle));
        // The third cell is in the same section as the second, so its header is hidden.
        assertEquals(View.GONE, cell(list, 2).findViewById(R.id.list_cell_header).getVisibility());

        // The last row bound is row 2; a tap on row 1 opens row 1's artist.
        list.performItemClick(second, 1, 3);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(GODetailFragment.class.getName(), detail.getStringExtra(GCOneFragmentActivity.EXTRA_FRAGMENT_CLASS));
        Bundle args = detail.getBundleExtra(GCOneFragmentActivity.EXTRA_FRAGMENT_ARGS);
        assertEquals(3, args.getInt("com.allevan.android.goevent.extra.GOEVENT_ID"));
        // Type 2 comes from row(), which stores it for every row.
        assertEquals(2, args.getInt("com.allevan.android.goevent.extra.GOEVENT_TYPE"));

        activity.findViewById(R.id.action_bar_refresh).performClick();
        // Idling lets the fragment switch posted by refresh take place.
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(current(activity) instanceof MusicRecommenderWelcomeFragment);
    }

    @Test
    public void withoutResultsTheEditorialPlaylistIsOffered() {
        // No rows and the has-results flag false give the empty state.
        Activity activity = showResults();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.deezer_empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.results_header).getVisibility());

        activity.findViewById(R.id.button_editorial_playlist).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioPlayerFullFragment.class.getName(), player.getStringExtra(GCOneFragmentActivity.EXTRA_FRAGMENT_CLASS));
        assertEquals("https://www.deezer.com/playlist/1234",
                player.getBundleExtra(GCOneFragmentActivity.EXTRA_FRAGMENT_ARGS).getString("com.allevan.android.goevent.args.AUDIO_URL"));
    }

    @Test
    public void listenPlaysTheTopTracksOfThePerfectMatches() throws Exception {
        // Only The Paper Lanterns is a perfect match, so Night Owls' track 201 must not be played.
        deezerArtist("The Paper Lanterns", 11, 101, 102, 103);
        deezerArtist("Night Owls", 12, 201);
        // The stored results load after a first tap, which does nothing.
        List<Runnable> loads = new ArrayList<>();
        // Loads of the stored results are held back, and a tap before they run starts no
        // processor.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        Activity activity = showResults(row(1, "The Paper Lanterns", 1, null), row(3, "Night Owls", 0, "The Paper Lanterns"));
        activity.findViewById(R.id.button_listen_with_deezer).performClick();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Direct execution is restored before running the held loads, so any task they start runs
        // at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        loads.forEach(Runnable::run);
        shadowOf(activity.getMainLooper()).idle();

        activity.findViewById(R.id.button_listen_with_deezer).performClick();
        Bundle player = runProcessorAndPlay(activity);
        // deezerTracks is passed as the audio URL, and the tracks travel in a separate argument.
        assertEquals("deezerTracks", player.getString("com.allevan.android.goevent.args.AUDIO_URL"));
        List<Long> ids = new ArrayList<>();
        for (Track track : player.<Track>getParcelableArrayList("com.allevan.android.goevent.args.DEEZER_TRACKS")) {
            ids.add(track.getId());
        }
        // Two of the three tracks of The Paper Lanterns, as in the processor's own test.
        assertEquals(Arrays.asList(101L, 102L), ids);
    }

    @Test
    public void addFillsAPlaylistOfTheUserAndPlaysIt() throws Exception {
        deezerArtist("Night Owls", 12, 201, 202);
        write("api.deezer.com/user/me/index.json", DEEZER_ME);
        // The user's only playlist, Road trip, does not match, so a new one is created. Its link
        // ends with the new id, which is read back below.
        write("api.deezer.com/user/me/playlists/index.json", "{\"data\":[{\"id\":70,\"title\":\"Road trip\",\"type\":\"playlist\"}]}");
        Activity activity = showResults(row(3, "Night Owls", 0, "The Paper Lanterns"));

        activity.findViewById(R.id.button_add_on_deezer).performClick();
        shadowOf(activity.getMainLooper()).idle();
        Bundle player = runProcessorAndPlay(activity);
        String link = player.getString("com.allevan.android.goevent.args.AUDIO_URL");
        String id = link.substring(link.lastIndexOf('/') + 1);
        String playlist = GOUserSession.from(app).getGCDeezer().executeRequest("playlist/" + id);
        assertTrue(playlist.contains("\"title\":\"My Sample Festival playlist\""));
        // The regex requires 201 to come before 202 in the tracks answer.
        assertTrue(GOUserSession.from(app).getGCDeezer().executeRequest("playlist/" + id + "/tracks").matches(".*\"id\":201.*\"id\":202.*"));
    }

    /** Runs the processor the results screen started, hands its answer back; the player's arguments. */
    private Bundle runProcessorAndPlay(Activity activity) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(40061, request.requestCode);
        Activity processor = runModal(request.intent);
        // The processor's own result code and data are passed back, as the framework would after
        // it finishes.
        shadowOf(activity).receiveResult(request.intent, shadowOf(processor).getResultCode(), shadowOf(processor).getResultIntent());
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(GOBlurModalOneFragmentActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(AudioPlayerFullFragment.class.getName(), player.getStringExtra(GCOneFragmentActivity.EXTRA_FRAGMENT_CLASS));
        return player.getBundleExtra(GCOneFragmentActivity.EXTRA_FRAGMENT_ARGS);
    }

    /** The results screen over the stored rows (none: no results). */
    private Activity showResults(ContentValues... rows) {
        // With no rows, nothing is inserted, and the has-results flag is set false.
        app.getContentResolver().bulkInsert(UserDataContract.Recommendations.CONTENT_URI, rows);
        app.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(GOUtils.getMusicRecommenderHasResults(), rows.length > 0).commit();
        return host(MusicRecommenderResultsFragment.class, new Bundle());
    }

    /**
     * Every row gets type 2; the perfect-match flag is 1 for perfect matches and 0 otherwise.
     */
    private static ContentValues row(int id, String title, int perfectMatch, String referencedBy) {
        ContentValues row = new ContentValues();
        row.put(UserDataContract.Recommendations._ID, id);
        row.put(UserDataContract.Recommendations.TYPE, 2);
        row.put(UserDataContract.Recommendations.TITLE, title);
        row.put(UserDataContract.Recommendations.PERFECT_MATCH, perfectMatch);
        row.put(UserDataContract.Recommendations.REFERENCED_BY, referencedBy);
        return row;
    }

    private static View cell(ListView list, int position) {
        // Passing no convertView makes the adapter build and bind a fresh cell for that position.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }
}
