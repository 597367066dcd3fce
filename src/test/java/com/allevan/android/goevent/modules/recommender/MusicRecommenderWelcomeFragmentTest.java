/*
 * Opens MusicRecommenderWelcomeFragment in the modal host and presses its button twice. The first
 * press only shows a mode bubble; the second signs in to Facebook and Deezer and replaces the
 * screen with MusicRecommenderAnalysisFragment. The test checks the boxes' starting state and that
 * the new screen's arguments match the boxes left ticked. Sign-in answers are files written to the
 * local server before the screen opens.
 */
package com.allevan.android.goevent.modules.recommender;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.goframework.facebook.GOFacebook;
import com.allevan.android.goevent.goframework.manager.GOFavoriteManager;
import com.allevan.android.goevent.goframework.util.GOUserSession;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.allevan.android.goevent.modules.base.audio.AudioTestSupport.FACEBOOK_ME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicRecommenderWelcomeFragmentTest extends RecommenderTestSupport {

    @Before
    public void setUp() {
        // The SDK must be initialised before LoginManager is used, and logging out keeps a session
        // from an earlier test from counting as this sign-in.
        FacebookSdk.sdkInitialize(app);
        LoginManager.getInstance().logOut();
    }

    @Test
    public void goSignsInToFacebookAndDeezerThenOpensTheAnalysis() throws Exception {
        // Both sign-ins read their user from these files, so they must exist before the button is
        // pressed.
        write("graph.facebook.com/me/index.json", FACEBOOK_ME);
        write("api.deezer.com/user/me/index.json", DEEZER_ME);
        // One stored favourite lets the favourites box start ticked and enabled.
        GOFavoriteManager.from(app).edit().addBaseObject("The Paper Lanterns", 2, 1).commit();

        Activity activity = host(MusicRecommenderWelcomeFragment.class, new Bundle());
        CheckBox facebook = (CheckBox) activity.findViewById(R.id.check_facebook);
        CheckBox favorites = (CheckBox) activity.findViewById(R.id.check_favorites);
        CheckBox deezer = (CheckBox) activity.findViewById(R.id.check_deezer);
        assertTrue(facebook.isChecked());
        assertTrue(favorites.isChecked() && favorites.isEnabled());
        assertTrue(deezer.isChecked() && deezer.getVisibility() == View.VISIBLE);

        Button button = (Button) activity.findViewById(R.id.btn_mr);
        // This first press only shows the mode bubble and relabels the button; nothing is signed
        // in yet.
        button.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bubble_select_mode).getVisibility());
        assertEquals("Go!", button.getText().toString());
        // Unticking favourites before the second press is what makes EXTRA_USE_FAVORITES false
        // below.
        favorites.performClick();
        button.performClick();
        // The sign-ins and the fragment swap post their work to the main looper, so it is drained
        // before anything is checked.
        shadowOf(activity.getMainLooper()).idle();

        assertTrue(GOFacebook.from(app).isConnected());
        assertTrue(GOUserSession.from(app).getGCDeezer().isSessionValid());
        assertTrue(current(activity) instanceof MusicRecommenderAnalysisFragment);
        Bundle args = current(activity).getArguments();
        assertTrue(args.getBoolean(MusicRecommenderAnalysisFragment.EXTRA_USE_FACEBOOK));
        assertTrue(args.getBoolean(MusicRecommenderAnalysisFragment.EXTRA_USE_DEEZER));
        assertFalse(args.getBoolean(MusicRecommenderAnalysisFragment.EXTRA_USE_FAVORITES));
    }
}
