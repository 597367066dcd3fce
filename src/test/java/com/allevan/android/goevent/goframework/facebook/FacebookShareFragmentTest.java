/*
 * Drives the Facebook share screen end to end: builds the sharing intent, opens it as a modal
 * GCOneFragmentActivity, checks the title and link shown, taps share, then checks that the current
 * access token holds publish_actions, that the body posted to me/feed carries link, name and
 * caption, and that the modal finishes. Graph answers are files the LocalServer rule serves, and
 * AsyncTask work runs inline, so results arrive only when the main looper idles.
 */
package com.allevan.android.goevent.goframework.facebook;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.modules.base.audio.AudioTestSupport.LocalServer;
import com.allevan.android.goevent.root.GoeventApplication;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;

import static com.allevan.android.goevent.modules.base.audio.AudioTestSupport.FACEBOOK_ME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookShareFragmentTest {

    /**
     * The test writes Graph answers under this rule's root before acting and reads back what was
     * posted.
     */
    @Rule
    public LocalServer temp = new LocalServer();

    @Before
    public void setUp() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        ((GoeventApplication) app).flushManagers();
        // AsyncTask background work runs on the calling thread; only the results posted to the
        // main looper wait for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FacebookSdk.sdkInitialize(app);
        // Starts signed out, so the share must sign in and ask for publishing first.
        LoginManager.getInstance().logOut();
    }

    @Test
    public void sharingALinkSignsInAsksToPublishAndPostsIt() throws IOException, JSONException {
        // The profile the sign-in reads.
        temp.write("graph.facebook.com/me/index.json", FACEBOOK_ME);
        Activity player = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = FacebookShareFragment.createFacebookSharingIntent(player, "Night Song", "The Band", null,
                "https://music.example/track/7", null);
        intent.putExtra("com.allevan.android.goevent.gcframework.extra.PRESENT_AS_MODAL", true);
        Activity modal = Robolectric.buildActivity(GCOneFragmentActivity.class, intent).setup().get();
        // Lets the fragment's posted work and async results run before its views are read.
        idle();
        assertEquals("Night Song", ((TextView) modal.findViewById(R.id.facebook_share_title)).getText().toString());
        assertEquals("https://music.example/track/7", ((TextView) modal.findViewById(R.id.facebook_share_link)).getText().toString());

        // One tap drives sign-in, the publish permission request and the post; the idle after it
        // runs them all.
        modal.findViewById(R.id.facebook_share_button).performClick();
        idle();

        assertTrue(AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions"));
        JSONObject post = new JSONObject(temp.server.posted("graph.facebook.com/me/feed"));
        assertEquals("https://music.example/track/7", post.getString("link"));
        assertEquals("Night Song", post.getString("name"));
        assertEquals("The Band", post.getString("caption"));
        // The modal closes itself once the post is done.
        assertTrue(modal.isFinishing());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
