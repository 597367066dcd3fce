/*
 * Tests the analysis screen. It gathers the user's artists from the chosen sources (Facebook
 * likes, Deezer artists, favourites) and shows their names in an animation. It then starts one
 * recommendations request through MusicRecommenderService and opens the results screen, or that
 * screen's error variant on failure or after a 10 s wait. Services started by the screen are
 * queued by the shadow application and run by hand with runNextService. The screen's background
 * tasks are held back and run in reverse order to show that only one request is made.
 */
package com.allevan.android.goevent.modules.recommender;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.goframework.manager.GOFavoriteManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.allevan.android.goevent.modules.recommender.MusicRecommenderServiceTest.BANDS;
import static com.allevan.android.goevent.modules.recommender.MusicRecommenderServiceTest.MR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicRecommenderAnalysisFragmentTest extends RecommenderTestSupport {

    @Test
    public void theUsersArtistsAreAnimatedAndSentThenTheResultsOpen() throws Exception {
        // Facebook user 1001 likes BANDS, which the sent body shows as The Lake Band then Night
        // Owls.
        signInFacebook(app, "1001", BANDS);
        write("api.deezer.com/user/me/artists/index.json", "{\"data\":[{\"id\":21,\"name\":\"Dune Walkers\",\"type\":\"artist\"}]}");
        signInDeezer();
        GOFavoriteManager.from(app).edit().addBaseObject("The Paper Lanterns", 2, 1).commit();
        // Canned recommendations answer; its perfect match makes the results open without the
        // error flag.
        write(MR + "user-1001/recommendations/index.json", "{\"data\":[{\"id\":1,\"type\":2,\"title\":\"The Paper Lanterns\",\"perfect_match\":true}]}");

        Activity activity = host(MusicRecommenderAnalysisFragment.class, sources(true, true, true));
        runNextService(); // the Facebook likes
        // Advancing the main looper's clock by 2.4 s plays the animation far enough for all three
        // names to show, in upper case.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(2400));
        String names = rows((ViewGroup) activity.findViewById(R.id.names_view));
        assertTrue(names, names.contains("THE LAKE BAND") && names.contains("DUNE WALKERS") && names.contains("THE PAPER LANTERNS"));

        runNextService(); // the recommendations
        // The posted body keeps each source apart: Facebook likes in their order, Deezer artists,
        // and favourites by id.
        String sent = server.posted(MR + "user-1001/recommendations/");
        assertTrue(sent, sent.contains("\"likes\":[\"The Lake Band\",\"Night Owls\"]") && sent.contains("\"deezer_likes\":[\"Dune Walkers\"]")
                && sent.contains("\"favorites\":[\"1\"]"));

        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(current(activity) instanceof MusicRecommenderResultsFragment);
        assertFalse(current(activity).getArguments().containsKey(MusicRecommenderResultsFragment.EXTRA_IS_ERROR));
    }

    @Test
    public void theResultsOpenInTheirErrorVariantWhenTheServiceFailsOrTimesOut() throws Exception {
        // No answer from the recommendation service.
        Activity failed = host(MusicRecommenderAnalysisFragment.class, sources(false, false, false));
        // With no source chosen, the service's answer still leads to the error variant.
        runNextService();
        shadowOf(failed.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(current(failed).getArguments().containsKey(MusicRecommenderResultsFragment.EXTRA_IS_ERROR));
        assertEquals("Something went wrong", ((TextView) failed.findViewById(R.id.stateful_view_title)).getText().toString());

        // The service never answers: after 10 s it is stopped.
        Activity waiting = host(MusicRecommenderAnalysisFragment.class, sources(false, false, false));
        // The service is never run, so only the 10 s timeout can move on. It stops the service as
        // well.
        shadowOf(waiting.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(current(waiting).getArguments().containsKey(MusicRecommenderResultsFragment.EXTRA_IS_ERROR));
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(MusicRecommenderService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void theRecommendationsAreAskedForOnceWhateverTheOrderOfTheSources() throws Exception {
        // The favourites come before the artists to compare.
        assertEquals(1, recommendationRequestsWithTasksLastFirst(sources(false, false, true)));
        // Deezer, not signed in, fails after the favourites.
        assertEquals(1, recommendationRequestsWithTasksLastFirst(sources(false, true, true)));
        // Deezer answers one artist, not a list of them.
        write("api.deezer.com/user/me/artists/index.json", "{\"id\":21,\"name\":\"Dune Walkers\",\"type\":\"artist\"}");
        signInDeezer();
        assertEquals(1, recommendationRequestsWithTasksLastFirst(sources(false, true, false)));
    }

    /** Opens the screen and runs its background tasks from the last started to the first; the recommendation requests sent. */
    private int recommendationRequestsWithTasksLastFirst(Bundle sources) {
        List<Runnable> tasks = new ArrayList<>();
        // Tasks are collected instead of run, so they can be run in reverse and the main looper
        // idled after each to deliver its result.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        host(MusicRecommenderAnalysisFragment.class, sources);
        for (int i = tasks.size() - 1; i >= 0; i--) {
            tasks.get(i).run();
            shadowOf(app.getMainLooper()).idle();
        }
        // Restores direct execution, so later screens in the same test run their tasks at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        int requests = 0;
        // Drains the started-service queue and counts only recommendation intents. Other services,
        // such as the likes fetch, are skipped. For example, a queue of likes then recommendations
        // gives 1.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            requests += "com.allevan.android.goevent.action.FETCH_RECOMMENDATIONS".equals(intent.getAction()) ? 1 : 0;
        }
        return requests;
    }

    /** Runs the next service the screen started, then what it answered. */
    private void runNextService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // The intent is handled on the test thread, and idling the main looper then delivers what
        // the service posted back.
        Robolectric.setupService(MusicRecommenderService.class).onHandleIntent(intent);
        shadowOf(app.getMainLooper()).idle();
    }

    private static Bundle sources(boolean facebook, boolean deezer, boolean favorites) {
        Bundle args = new Bundle();
        args.putBoolean(MusicRecommenderAnalysisFragment.EXTRA_USE_FACEBOOK, facebook);
        args.putBoolean(MusicRecommenderAnalysisFragment.EXTRA_USE_DEEZER, deezer);
        args.putBoolean(MusicRecommenderAnalysisFragment.EXTRA_USE_FAVORITES, favorites);
        return args;
    }

    /**
     * Joins the names shown, one per line; every child is expected to be a TextView.
     */
    private static String rows(ViewGroup namesView) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < namesView.getChildCount(); i++) {
            rows.append(((TextView) namesView.getChildAt(i)).getText()).append('\n');
        }
        return rows.toString();
    }
}
