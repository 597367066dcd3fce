/*
 * Tests GOFacebook against Graph answers written as files under the LocalServer rule: a sign-in
 * that is cancelled or succeeds, sign-out, a user already signed in but missing permissions, a
 * profile lacking fields, and the round user picture. AsyncTask work runs inline and its results
 * wait for the main looper, so callbacks arrive at idle(). UserRecorder and SessionRecorder log
 * each callback as a word, so the order of listener and session calls is compared as lists. Each
 * test starts signed out, with no started services and a fresh activity.
 */
package com.allevan.android.goevent.goframework.facebook;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.view.RoundDrawable;
import com.allevan.android.goevent.goframework.manager.GOAccountManager;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.audio.AudioTestSupport.LocalServer;
import com.allevan.android.goevent.modules.base.favorites.FavoritesSyncService;
import com.allevan.android.goevent.root.GoeventApplication;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.allevan.android.goevent.modules.base.audio.AudioTestSupport.FACEBOOK_ME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GOFacebookTest {

    @Rule
    public LocalServer temp = new LocalServer();

    private Application app;
    private Activity activity;
    private GOFacebook facebook;
    /**
     * Shared by the tests and unregistered in tearDown.
     */
    private final UserRecorder user = new UserRecorder();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ((GoeventApplication) app).flushManagers();
        // Background work runs at once; its results wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FacebookSdk.sdkInitialize(app);
        // No current token, so each test starts signed out.
        LoginManager.getInstance().logOut();
        // Empties the started services, so the sign-in's sync service is the next one found.
        shadowOf(app).clearStartedServices();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        facebook = GOFacebook.from(activity);
    }

    @After
    public void tearDown() {
        facebook.unregisterUserListener(user);
    }

    @Test
    public void signInStoresTheProfileOrIsCancelledWithoutUser() throws IOException {
        // Registering reports the current state at once: notConnected, since setUp signed out.
        facebook.registerUserListener(activity, user);
        assertEquals(List.of("notConnected"), user.calls);
        // A listener may leave while the listeners are told.
        UserRecorder leaving = new UserRecorder() {
            @Override
            public void onUserDisconnected(Context context) {
                super.onUserDisconnected(context);
                facebook.unregisterUserListener(this);
            }
        };
        facebook.registerUserListener(activity, leaving);

        // No user at the Facebook stand-in: the sign-in is cancelled.
        SessionRecorder cancelled = new SessionRecorder(facebook);
        // With no me/index.json written, the sign-in is cancelled: the session hears closed and
        // the listeners disconnected.
        facebook.execute(activity, cancelled);
        idle();
        assertEquals(List.of("closed"), cancelled.calls);
        assertEquals(List.of("notConnected", "disconnected"), user.calls);
        assertEquals(List.of("notConnected", "disconnected"), leaving.calls);
        assertFalse(facebook.isConnected());

        writeUser();
        SessionRecorder session = new SessionRecorder(facebook);
        facebook.execute(activity, session);
        idle();
        assertEquals(List.of("opened"), session.calls);
        // The read permissions asked for at sign-in.
        assertTrue(AccessToken.getCurrentAccessToken().getPermissions().containsAll(
                Arrays.asList("public_profile", "user_friends", "email", "user_likes")));
        // The last entry; earlier ones are notConnected and disconnected from the cancelled
        // sign-in.
        assertEquals("connected", user.calls.get(user.calls.size() - 1));
        assertEquals("Ann Example", user.properties.getString(GOFacebook.Property.NAME));
        // The profile is stored as strings in the Facebook prefs file: id, minimum age range,
        // timezone, liked bands and friend ids.
        SharedPreferences prefs = app.getSharedPreferences(GOUtils.getFacebookPrefId(), Context.MODE_PRIVATE);
        assertEquals("1001", prefs.getString(GOFacebook.Property.ID, null));
        assertEquals("21", prefs.getString(GOFacebook.Property.AGE_RANGE_MIN, null));
        assertEquals("2", prefs.getString(GOFacebook.Property.TIMEZONE, null));
        assertTrue(prefs.getString(GOFacebook.Property.BANDS, "").contains("The Band"));
        assertTrue(prefs.getString(GOFacebook.Property.FRIENDS, "").contains("1002"));
        // feature_fav_sync is on: the favourites are synced with the account.
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(FavoritesSyncService.class.getName(), sync.getComponent().getClassName());
    }

    @Test
    public void signOutClearsTheProfileAndTellsTheAccountAndListeners() throws IOException {
        writeUser();
        facebook.execute(activity, new SessionRecorder(facebook));
        idle();
        // The user project id is stored as the string "42" and read back as the int 42.
        app.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit().putString(GOUtils.getGcUserIdKey(), "42").commit();
        assertEquals(42, GOAccountManager.from(app).getUserProjectId());
        facebook.registerUserListener(activity, user);

        // disconnect works at once, with no idle: listeners hear disconnected, the profile and
        // token go, and the project id becomes -1.
        facebook.disconnect(activity);
        assertEquals(List.of("connected", "disconnected"), user.calls);
        assertTrue(facebook.isFacebookUserInfoUnknown(activity));
        assertNull(facebook.getFacebookProperties(activity));
        assertFalse(facebook.isConnected());
        assertEquals(-1, GOAccountManager.from(app).getUserProjectId());
    }

    @Test
    public void signedInWithUnknownProfileOpensAtOnceAndAsksMissingPermissions() throws IOException {
        writeUser();
        // A token holding only public_profile means signed in without a known profile, so execute
        // opens the session at once without a sign-in.
        AccessToken.setCurrentAccessToken(new AccessToken("token-1001", new HashSet<>(List.of("public_profile"))));
        facebook.registerUserListener(activity, user);
        // Still notConnected, since the profile is unknown.
        assertEquals(List.of("notConnected"), user.calls);

        final List<Boolean> granted = new ArrayList<>();
        SessionRecorder session = new SessionRecorder(facebook) {
            @Override
            public void sessionOpened(Context context) {
                super.sessionOpened(context);
                // Returns false when user_likes is missing and asks for it; the answer comes at
                // idle.
                granted.add(ensureReadPermissions(activity, List.of("user_likes")));
            }
        };
        facebook.execute(activity, session);
        // Signed in already: the session opens without a sign-in, the missing permission is asked for.
        assertEquals(List.of("opened"), session.calls);
        // opened and the false answer come in the execute call itself, before any idle.
        assertEquals(List.of(false), granted);
        idle();
        // The permission request finishes at idle with ensured.
        assertEquals(List.of("opened", "ensured"), session.calls);
        assertTrue(AccessToken.getCurrentAccessToken().getPermissions().containsAll(List.of("public_profile", "user_likes")));
        // The profile was not fetched, so it stays unknown.
        assertTrue(facebook.isFacebookUserInfoUnknown(activity));
        assertEquals(List.of("notConnected"), user.calls);

        // Run again: the session opens and user_likes is now held, so ensureReadPermissions
        // returns true at once.
        facebook.execute(activity, session);
        assertEquals(List.of(false, true), granted);

        // A permission the user declines, or a sign-in the user cancels, is denied; the user stays signed in.
        temp.write("graph.facebook.com/me/permissions/index.json", "{\"data\":[{\"permission\":\"user_events\",\"status\":\"declined\"}]}");
        SessionRecorder asking = new SessionRecorder(facebook);
        assertFalse(asking.ensureReadPermissions(activity, List.of("user_events")));
        idle();
        // With me/index.json gone, the next request's sign-in is cancelled, which is also reported
        // as denied.
        assertTrue(new File(temp.root, "graph.facebook.com/me/index.json").delete());
        assertFalse(asking.ensureReadPermissions(activity, List.of("user_events")));
        idle();
        assertEquals(List.of("denied", "denied"), asking.calls);
        // Neither denial signs the user out.
        assertTrue(facebook.isConnected());
    }

    @Test
    public void aProfileWithoutEmailNorAgeRangeIsStored() throws IOException {
        writeUser();
        // A profile without email or age_range.
        temp.write("graph.facebook.com/me/index.json", "{\"id\":\"1001\",\"name\":\"Ann Example\",\"gender\":\"female\",\"locale\":\"en_GB\",\"timezone\":2}");
        facebook.registerUserListener(activity, user);
        facebook.execute(activity, new SessionRecorder(facebook));
        idle();
        // The sign-in still completes and listeners hear connected.
        assertEquals(List.of("notConnected", "connected"), user.calls);
        assertEquals("Ann Example", user.properties.getString(GOFacebook.Property.NAME));
    }

    @Test
    public void userPictureIsDrawnRound() throws IOException {
        // Only the user id in the prefs is needed; the picture is fetched from
        // graph.facebook.com/1001/picture.
        app.getSharedPreferences(GOUtils.getFacebookPrefId(), Context.MODE_PRIVATE).edit().putString(GOFacebook.Property.ID, "1001").commit();
        // A 90 × 90 red PNG served as the user's picture.
        Bitmap picture = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        File file = new File(temp.root, "graph.facebook.com/1001/picture");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ImageView image = new ImageView(activity);
        GOFacebook.loadFacebookUserImage(image);
        idle();

        RoundDrawable round = (RoundDrawable) image.getDrawable();
        // The drawable is sized to userinfo_image_size, whatever the size of the source picture.
        int size = app.getResources().getDimensionPixelSize(R.dimen.userinfo_image_size);
        assertEquals(size, round.getIntrinsicWidth());
        Bitmap drawn = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        round.setBounds(0, 0, size, size);
        round.draw(new Canvas(drawn));
        // The centre is red, and the corner (0, 0) is transparent, since it lies outside the
        // circle.
        assertEquals(Color.RED, drawn.getPixel(size / 2, size / 2));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(0, 0));
    }

    /**
     * Writes the three Graph answers a full sign-in reads: the profile, the liked music (The Band)
     * and the friends (id 1002).
     */
    private void writeUser() throws IOException {
        temp.write("graph.facebook.com/me/index.json", FACEBOOK_ME);
        temp.write("graph.facebook.com/me/music/index.json", "{\"data\":[{\"id\":\"7\",\"name\":\"The Band\",\"category\":\"Musician/band\"}]}");
        temp.write("graph.facebook.com/me/friends/index.json", "{\"data\":[{\"id\":\"1002\"}]}");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static class UserRecorder implements GOFacebook.FacebookUserListener {
        final List<String> calls = new ArrayList<>();
        /**
         * The properties of the last onUserConnected call.
         */
        Bundle properties;

        @Override
        public void onUserConnected(Context context, Bundle properties) {
            calls.add("connected");
            this.properties = properties;
        }

        @Override
        public void onUserDisconnected(Context context) {
            calls.add("disconnected");
        }

        @Override
        public void onUserNotConnected(Context context) {
            calls.add("notConnected");
        }
    }

    /** A session task that notes what it is told. */
    public static class SessionRecorder extends GOFacebook.FacebookSessionTask {
        final List<String> calls = new ArrayList<>();

        public SessionRecorder(GOFacebook manager) {
            super(manager);
        }

        @Override
        public void sessionOpened(Context context) {
            calls.add("opened");
        }

        @Override
        public void sessionClosed(Context context) {
            calls.add("closed");
        }

        @Override
        public void permissionsEnsured(Context context) {
            calls.add("ensured");
        }

        @Override
        public void permissionsDenied(Context context) {
            calls.add("denied");
        }
    }
}
