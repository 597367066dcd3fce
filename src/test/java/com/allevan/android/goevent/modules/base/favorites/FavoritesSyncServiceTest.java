/*
 * End-to-end Robolectric test of favorites sync against a local HTTP fixture. Canned Facebook and
 * account API responses are written into the LocalServer rule. A user then signs in with Facebook
 * and turns favorite sharing on, and the sync service the app started is run by hand. The test
 * checks what was posted to the account endpoints, the stored user id, the friends' favorites
 * cached in shared preferences, the account listener calls and the code sent to the Facebook sync
 * receiver. It then repeats with sharing off. AsyncTasks run inline, so network work finishes
 * inside the calls that start it.
 */
package com.allevan.android.goevent.modules.base.favorites;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.allevan.android.goevent.goframework.facebook.GOFacebook;
import com.allevan.android.goevent.goframework.facebook.GOFacebookTest;
import com.allevan.android.goevent.goframework.manager.GOAccountManager;
import com.allevan.android.goevent.goframework.manager.GOFavoriteManager;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.audio.AudioTestSupport.LocalServer;
import com.allevan.android.goevent.root.GoeventApplication;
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
import java.util.ArrayList;
import java.util.List;

import static com.allevan.android.goevent.modules.base.audio.AudioTestSupport.FACEBOOK_ME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavoritesSyncServiceTest {

    /**
     * Path prefix of the account API on the local server. Both the fixture files and the posted
     * bodies are looked up under it.
     */
    private static final String ACCOUNT = "api3.example/account/sampleevent-2016/";

    /**
     * Serves the files written with temp.write and records the bodies posted to it.
     */
    @Rule
    public LocalServer temp = new LocalServer();

    private Application app;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ((GoeventApplication) app).flushManagers();
        // AsyncTasks run synchronously on the calling thread, so their work completes before
        // execute or runSync returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FacebookSdk.sdkInitialize(app);
        // Each test starts logged out of Facebook, so the sign-in below begins from no session.
        LoginManager.getInstance().logOut();
        // Forgets services started earlier, so getNextStartedService only returns starts this test
        // triggers.
        shadowOf(app).clearStartedServices();
    }

    @Test
    public void sharingOnCreatesTheAccountSendsFavoritesAndBringsFriendsFavorites() throws IOException, JSONException {
        temp.write("graph.facebook.com/me/index.json", FACEBOOK_ME);
        // Account creation answers with upid 42. That value becomes the stored user project id and
        // the user-42 part of the later paths.
        temp.write(ACCOUNT + "user/index.json", "{\"upid\":42}");
        // One friend, Bob, with one favorite; the sync must cache this list.
        temp.write(ACCOUNT + "user-42/favorites/friends/index.json",
                "[{\"upid\":\"43\",\"name\":\"Bob\",\"picture\":\"https://graph.facebook.com/1002/picture\",\"favorites\":[{\"type\":2,\"id\":1}]}]");
        // One local favorite, artist 3, which the update post must carry as type 2 with id 3.
        GOFavoriteManager.from(app).edit().addBaseObject("Artist", GOUtils.BaseType.ARTIST, 3).commit();
        AccountRecorder account = new AccountRecorder();
        GOAccountManager.from(app).registerListener(account);
        final List<Integer> results = new ArrayList<>();
        // The receiver runs on the main looper, so results arrive only once the looper is idled.
        GOFacebook.from(app).setFacebookFavoritesSyncReceiver(new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                results.add(resultCode);
            }
        });

        // The user signs in (e.g. from the onboarding) and turns sharing on.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GOFacebook facebook = GOFacebook.from(activity);
        facebook.execute(activity, new GOFacebookTest.SessionRecorder(facebook));
        // Delivers the sign-in's main-thread callbacks before sharing is turned on.
        idle();
        GOAccountManager.from(app).enableFavoriteSharing(true, true);
        runSync();

        // The body posted to create the account carries the Facebook id and access token.
        JSONObject user = new JSONObject(temp.server.posted(ACCOUNT + "user/"));
        assertEquals("1001", user.getString("id"));
        assertEquals("token-1001", user.getString("access_token"));
        // The account manager keeps the upid from the account response.
        assertEquals(42, GOAccountManager.from(app).getUserProjectId());
        JSONObject update = new JSONObject(temp.server.posted(ACCOUNT + "user-42/favorites/update/"));
        assertTrue(update.getBoolean("share"));
        assertEquals("[{\"type\":2,\"id\":3}]", update.getJSONArray("favorites").toString());
        SharedPreferences prefs = app.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
        // The friends' list is cached as a string in the app's shared preferences; finding Bob
        // shows the friends response was stored.
        assertTrue(prefs.getString(GOUtils.getFiendsFavoritePrefsKey(), "").contains("Bob"));
        // Login is reported before the friends' favorites update, and each is reported once.
        assertEquals(List.of("loggedIn 42", "friendsFavorites"), account.calls);
        // After the sync the receiver got exactly one result, with code 1.
        assertEquals(List.of(1), results);

        // Sharing off: sent at once, the friends' favourites are dropped.
        GOAccountManager.from(app).enableFavoriteSharing(false, true);
        // Turning sharing off starts another sync service, which runSync expects to find.
        runSync();
        // The update now sends share as false.
        assertFalse(new JSONObject(temp.server.posted(ACCOUNT + "user-42/favorites/update/")).getBoolean("share"));
        // The friends' key is removed entirely, not just emptied.
        assertFalse(prefs.contains(GOUtils.getFiendsFavoritePrefsKey()));
        // Dropping the friends' favorites notifies listeners once more, with no second login call.
        assertEquals(List.of("loggedIn 42", "friendsFavorites", "friendsFavorites"), account.calls);
    }

    /** Runs the sync the app started, as the system would. */
    private void runSync() {
        // Takes the earliest service start not yet consumed. The check fails if it isn't
        // FavoritesSyncService.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(FavoritesSyncService.class.getName(), intent.getComponent().getClassName());
        // Robolectric doesn't run started services, so the test builds the service with the same
        // intent and calls onHandleIntent directly on the test thread.
        Robolectric.buildService(FavoritesSyncService.class, intent).create().get().onHandleIntent(intent);
        // Drains main-looper work posted during the sync, such as the ResultReceiver callback.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records each listener call as a string, in call order, so the test can compare the whole
     * sequence.
     */
    private static class AccountRecorder implements GOAccountManager.AccountManagerListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onUserLoggedIn(int webProjectId) {
            calls.add("loggedIn " + webProjectId);
        }

        @Override
        public void onFriendsFavoritesUpdated() {
            calls.add("friendsFavorites");
        }
    }
}
