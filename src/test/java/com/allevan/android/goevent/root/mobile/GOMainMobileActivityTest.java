/*
 * Starts GOMainMobileActivity under Robolectric in several states and checks the startup sequence,
 * the left and right sliding menus, back handling, the favourites list and the menu bar popups. It
 * also checks the low-battery and Deezer offers and the reaction to an update broadcast. Tests
 * change data through sql, config, setText and festival; the last three flush the matching manager
 * so the next screen reads the new values. Every activity is built through start, which records
 * its controller so tearDown can close it. The main looper is idled after most steps because
 * menus, fragments and popups change through posted work.
 */
package com.allevan.android.goevent.root.mobile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.DetailViewConfiguration;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.gcframework.widget.GCPopup;
import com.allevan.android.goevent.goframework.GOBlurModalOneFragmentActivity;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;
import com.allevan.android.goevent.goframework.facebook.GOFacebook;
import com.allevan.android.goevent.goframework.manager.GOAccountManager;
import com.allevan.android.goevent.goframework.manager.GOAudioManager;
import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.goframework.manager.GOFavoriteManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.audio.AudioTestSupport.LocalServer;
import com.allevan.android.goevent.modules.base.audio.player.AudioPlayerFullFragment;
import com.allevan.android.goevent.modules.base.audio.popup.AudioPlayerPopup;
import com.allevan.android.goevent.modules.base.onboarding.GOOnBoardingView;
import com.allevan.android.goevent.modules.base.whatson.WhatsOnPopup;
import com.allevan.android.goevent.modules.editorial.DeezerHtmlFragment;
import com.allevan.android.goevent.modules.musicquiz.QuizAudioFragment;
import com.allevan.android.goevent.root.GoeventApplication;
import com.facebook.login.LoginManager;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import de.timroes.android.listview.EnhancedListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import static com.allevan.android.goevent.modules.base.audio.AudioTestSupport.FACEBOOK_ME;
import static com.allevan.android.goevent.modules.base.audio.AudioTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GOMainMobileActivityTest {

    @Rule
    public LocalServer temp = new LocalServer();

    private Application app;
    /**
     * Controllers of every activity built, in build order, so tearDown can close each one.
     */
    private final List<ActivityController<GOMainMobileActivity>> started = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ((GoeventApplication) app).flushManagers();
        // Ensures no Facebook session carries over from an earlier test.
        LoginManager.getInstance().logOut();
        // Bluetooth on, as the beacons need it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // 80 % and discharging, so no low-battery alert appears unless a test lowers the level.
        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // The Facebook user that every sign-in in these tests reads.
        temp.write("graph.facebook.com/me/index.json", FACEBOOK_ME);
    }

    @After
    public void tearDown() {
        // Closed as the system would, so their receivers go.
        for (ActivityController<GOMainMobileActivity> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    // Start and the startup sequence ------------------------------------------------------------------------------

    @Test
    public void firstStartShowsTheOnboardingThenTheHomeFeatureAndARestartSkipsIt() throws Exception {
        // Today becomes the only festival day, so the home feature is the schedule.
        festival(0, 0);
        GOMainMobileActivity activity = launch(null);
        // During the festival the home feature is the schedule.
        assertEquals(FeatureHelper.getFragmentIntentForFeature(app, "shows").clzz, content(activity).getClass());

        // On a first start the onboarding is a view added to the window's decor view.
        GOOnBoardingView onboarding = onboarding(activity);
        assertEquals(text(106905), ((TextView) onboarding.findViewById(R.id.onboarding_title)).getText());
        // The Facebook page lists the features once, however often it is built.
        android.app.Fragment page = activity.getFragmentManager().findFragmentById(R.id.onboarding_view);
        // Detaching and attaching rebuilds the page's view, to check the feature lines are not
        // added a second time.
        activity.getFragmentManager().beginTransaction().detach(page).commitNow();
        activity.getFragmentManager().beginTransaction().attach(page).commitNow();
        // Three feature lines and the box.
        assertEquals(4, ((ViewGroup) onboarding.findViewById(R.id.onboarding_body_container)).getChildCount());
        // With its box ticked, the Facebook page signs in, then the location page shows.
        onboarding.findViewById(R.id.onboarding_cta_button).performClick();
        // The sign-in finishes off the main thread, so the title is polled until the next page's
        // text appears.
        waitUntil(() -> text(106931).equals(((TextView) onboarding.findViewById(R.id.onboarding_title)).getText().toString()));
        assertFalse(GOFacebook.from(app).isFacebookUserInfoUnknown(app));
        assertTrue(GOAccountManager.from(app).isFavoriteSharingEnabled());
        // Without its box, the location page asks nothing and the onboarding ends on the home feature.
        ((CheckBox) onboarding.findViewById(R.id.checkbox_text_check)).setChecked(false);
        onboarding.findViewById(R.id.onboarding_cta_button).performClick();
        idle();
        // The finished onboarding is removed from the window, and the home screen under it is
        // resumed.
        assertNull(onboarding.getParent());
        assertTrue(prefs().getBoolean(GOUtils.getOnBoardingIsFinishedKey(), false));
        assertTrue(content(activity).isResumed());

        // A second launch reads the finished flag and shows no onboarding.
        assertNull(onboarding(launch(null)));
    }

    @Test
    public void startupSequenceEndsOnceAndKeepsItsStateAcrossRecreation() {
        // The value is written and GOConfigManager flushed before the activity reads it.
        config("left_menu_open", "true");
        // Every onboarding step has its permission: the onboarding is marked done without showing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.getSharedPreferences(GOUtils.getFacebookPrefId(), Context.MODE_PRIVATE).edit().putString("id", "1001").commit();
        ActivityController<GOMainMobileActivity> controller = start(null, null);
        // Nothing is left to ask, so the view is never added, yet the finished flag is still
        // saved.
        assertNull(onboarding(controller.get()));
        assertTrue(prefs().getBoolean(GOUtils.getOnBoardingIsFinishedKey(), false));
        // The end of the sequence opens the left menu, as configured.
        assertTrue(controller.get().getSlidingMenu().isMenuShowing());

        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // The saved state holds the sequence's step, 7 once the sequence has ended, so a restore
        // can tell it is done.
        assertEquals(7, saved.getInt(GOUtils.getStartingStateKey()));
        // Recreating passes the saved state, so the end of the sequence, opening the left menu,
        // does not run a second time.
        controller.recreate();
        idle();
        assertFalse(controller.get().getSlidingMenu().isMenuShowing());
        // A new activity given the same saved bundle also leaves the menu closed.
        GOMainMobileActivity restored = start(null, saved).get();
        assertFalse(restored.getSlidingMenu().isMenuShowing());
        // The end of a Deezer preview on a restored screen shows nothing and keeps the app going.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(GOMainMobileActivity.DEEZER_BROADCAST));
        // The broadcast is only delivered on idle; the check is that nothing throws and the test
        // carries on.
        idle();
    }

    @Test
    public void openingFromANotificationOrWithAForwardedIntentSkipsTheStart() {
        // The notification id is marked in NOTIFICATION_PREFS and removed from the intent, so the
        // notification is handled once.
        Intent notification = new Intent().putExtra("com.allevan.android.goevent.goframework.manager.GONotificationManager.EXTRA_NOTIFICATION_ID", "n7");
        GOMainMobileActivity activity = launch(notification);
        assertNull(onboarding(activity));
        assertTrue(app.getSharedPreferences(GOUtils.NOTIFICATION_PREFS, Context.MODE_PRIVATE).getBoolean("n7", false));
        assertFalse(activity.getIntent().hasExtra("com.allevan.android.goevent.goframework.manager.GONotificationManager.EXTRA_NOTIFICATION_ID"));

        Intent page = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://festival.example/news"));
        // An exported browser activity is registered so the forwarded view intent can resolve.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        browser.activityInfo.exported = true;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(page, browser);
        // The forwarded intent is started and its extra removed from the activity's intent, so it
        // is started once.
        activity = launch(new Intent().putExtra("com.allevan.android.goevent.extra.INTENT", page));
        assertNull(onboarding(activity));
        assertEquals(page.getData(), shadowOf(activity).getNextStartedActivity().getData());
        assertFalse(activity.getIntent().hasExtra("com.allevan.android.goevent.extra.INTENT"));
        // A screen of the app that is not exported is not opened for another app.
        activity = launch(new Intent().putExtra("com.allevan.android.goevent.extra.INTENT", new Intent(app, GCOneFragmentActivity.class)));
        // No activity is started for the forwarded intent.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // Left menu and back ------------------------------------------------------------------------------------------

    @Test
    public void leftMenuOpensEachFeatureOnlyTogglesTheShownOneAndStartsActivitiesWithTheirRequestCodes() {
        // Marks the onboarding finished so the screen opens straight on its content.
        onboarded();
        festival(0, 0);
        GOMainMobileActivity activity = launch(null);
        ListView menu = leftMenu(activity);
        assertTrue(menu.getCount() > 0);
        // Each left menu entry either shows a fragment in the content frame or starts an activity
        // for a result.
        for (int i = 0; i < menu.getCount(); i++) {
            String slug = (String) menu.getItemAtPosition(i);
            // The menu is opened before each click, as a user would tap from it.
            activity.getSlidingMenu().showMenu();
            menu.performItemClick(null, i, i);
            idle();
            FeatureHelper.FragmentIntent screen = FeatureHelper.getFragmentIntentForFeature(app, slug);
            // A feature with a fragment intent is shown in place and closes the menu.
            if (screen != null) {
                Fragment shown = content(activity);
                assertEquals(slug, screen.clzz, shown.getClass());
                assertFalse(activity.getSlidingMenu().isMenuShowing());
                // The screen shown is asked for again: the menu only toggles.
                menu.performItemClick(null, i, i);
                idle();
                assertSame(shown, content(activity));
                assertTrue(activity.getSlidingMenu().isMenuShowing());
            } else {
                // Other features start their activity with the request code their intent carries,
                // -1 when it has none.
                Intent intent = FeatureHelper.getIntentForFeature(app, slug);
                ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
                assertEquals(slug, intent.getComponent(), started.intent.getComponent());
                assertEquals(slug, intent.getIntExtra("com.allevan.android.goevent.extra.REQUEST_CODE", -1), started.requestCode);
                // The audio player opens over the dimmed screen, under its white texts.
                assertEquals(slug, AudioPlayerFullFragment.class.getName().equals(intent.getStringExtra(GCOneFragmentActivity.EXTRA_FRAGMENT_CLASS)),
                        started.intent.getBooleanExtra(GOBlurModalOneFragmentActivity.EXTRA_BLUR_BACKGROUND, false));
            }
        }
    }

    @Test
    public void backClosesThePopupAndTheMenusPopsReopensTheMenuThenLeaves() throws IOException {
        onboarded();
        festival(0, 0);
        GOMainMobileActivity activity = launch(null);
        SlidingMenu menu = activity.getSlidingMenu();
        // During the festival the menu bar's left button opens what's on.
        activity.getMenuBar().getCustomLeftButton().performClick();
        WhatsOnPopup whatsOn = popup(activity, WhatsOnPopup.class);
        assertTrue(whatsOn.isShowing());
        // The first back only closes the popup; the next one closes the right menu.
        activity.onBackPressed();
        assertFalse(whatsOn.isShowing());
        menu.showSecondaryMenu();
        activity.onBackPressed();
        assertFalse(menu.isSecondaryMenuShowing());

        menu.showMenu();
        Fragment home = content(activity);
        // A screen pushed while the left menu is open: back first closes the menu, then pops the
        // screen.
        activity.pushFragment((GOFragment) home, QuizAudioFragment.class);
        idle();
        activity.onBackPressed();
        assertFalse(menu.isMenuShowing());
        assertEquals(QuizAudioFragment.class, content(activity).getClass());
        activity.onBackPressed();
        idle();
        assertSame(home, content(activity));
        // The menu was open before: back opens it again, then leaves.
        activity.onBackPressed();
        assertTrue(menu.isMenuShowing());
        assertFalse(activity.isFinishing());
        // With the home screen shown and the menu open, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // A left menu as wide as the screen: no right menu, the menu opens at start, back goes to it, then leaves.
        File wide = new File(app.getFilesDir(), "images/leftmenu_background.png");
        wide.getParentFile().mkdirs();
        // A 400 × 8 RGB PNG, written before the next launch reads it.
        ImageIO.write(new BufferedImage(400, 8, BufferedImage.TYPE_INT_RGB), "png", wide);
        activity = launch(null);
        menu = activity.getSlidingMenu();
        assertTrue(menu.isMenuShowing());
        menu.showSecondaryMenu();
        // With no right menu, showSecondaryMenu has no effect.
        assertFalse(menu.isSecondaryMenuShowing());
        menu.showContent();
        activity.onBackPressed();
        assertTrue(menu.isMenuShowing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // Right menu and favourites -----------------------------------------------------------------------------------

    @Test
    public void rightMenuListsTheFavouritesNearestNowFirstOpensRemovesSharesAndSignsIn() throws Exception {
        onboarded();
        festival(0, 0);
        // New data: a band playing at this time each day from three days ago to twelve days ahead.
        sql("INSERT INTO Artists (_id, title, discoverable) VALUES (50, 'Night Signal', 1)");
        long now = System.currentTimeMillis();
        // Sixteen shows, days −3 to 12 inclusive, each starting at the current time of day.
        for (int d = -3; d <= 12; d++) {
            Date start = new Date(now + d * 86400000L);
            // object_type 2 and object_id 50 tie each show to the new artist.
            sql("INSERT INTO Shows (object_type, object_id, date_start, time_start, venue_id) VALUES (2, 50, ?, ?, 1)",
                    GCSQLiteUtils.sqliteDateString(start), new SimpleDateFormat("HH:mm", Locale.US).format(start));
        }
        GOMainMobileActivity activity = launch(null);
        activity.getSlidingMenu().showSecondaryMenu();
        idle();
        View page = activity.findViewById(R.id.right_menu_page);

        // No favourite yet: the sync button signs in to Facebook.
        TextView sync = findText(page, text(100519));
        assertTrue(sync.isShown());
        // The sign-in is polled until the user info is known, then undone so later checks start
        // signed out.
        sync.performClick();
        waitUntil(() -> !GOFacebook.from(app).isFacebookUserInfoUnknown(app));
        LoginManager.getInstance().logOut();
        app.getSharedPreferences(GOUtils.getFacebookPrefId(), Context.MODE_PRIVATE).edit().clear().commit();

        // Favourites added elsewhere are listed when the menu opens.
        activity.getSlidingMenu().showContent();
        GOFavoriteManager.from(app).edit().addBaseObject("Night Signal", 2, 50).addBaseObject("Drum Workshop", 0, 1).commit();
        EnhancedListView list = (EnhancedListView) page.findViewById(R.id.fav_list);
        // The list reloads in the background after the commit, so its count is polled.
        waitUntil(() -> list.getCount() == 19);
        activity.getSlidingMenu().showSecondaryMenu();
        waitUntil(() -> list.getChildCount() > 0);
        // The event's show of 2016 comes first, then the band's by date; the list opens on today's show.
        int headers = list.getHeaderViewsCount();
        // headers + 4: the workshop's show and the band's three past days come before today's
        // show.
        assertEquals(headers + 4, list.getFirstVisiblePosition());
        View today = list.getChildAt(0);
        // Today's row is found by its date and time, formatted the way the app formats them.
        assertNotNull(findText(today, GCDateUtils.formatDate(app, GCDateUtils.DateFormat.dMMM, new Date(now))));
        assertNotNull(findText(today, GCDateUtils.formatDate(app, GCDateUtils.DateFormat.HHmm, new Date(now))));

        // A tap opens the tapped favourite.
        list.performItemClick(null, headers, 0);
        Bundle detail = shadowOf(activity).getNextStartedActivity().getBundleExtra(GCOneFragmentActivity.EXTRA_FRAGMENT_ARGS);
        assertEquals(1, detail.getInt("com.allevan.android.goevent.extra.GOEVENT_ID"));
        assertEquals(0, detail.getInt("com.allevan.android.goevent.extra.GOEVENT_TYPE"));

        // Share: the list as text, grouped by date, to the app chosen.
        ResolveInfo share = new ResolveInfo();
        share.activityInfo = new ActivityInfo();
        share.activityInfo.packageName = "com.example.share";
        share.activityInfo.name = "com.example.share.Share";
        // A text/plain share target must resolve for the chooser dialog to list it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), share);
        // The share button sits in the adapter's last row, bound here without scrolling to it.
        findText(list.getAdapter().getView(list.getCount() - 1, null, list), text(114)).performClick();
        // Picks the first app the dialog lists.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        String shared = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains(text(1)) && shared.contains("• Drum Workshop") && shared.contains("• Night Signal"));

        // A swipe removes the favourite.
        swipe(list, today);
        assertFalse(GOFavoriteManager.from(app).isFavorite(2, 50));
        // Removing the band's favourite drops all sixteen of its shows, leaving two rows after the
        // headers.
        waitUntil(() -> list.getCount() == headers + 2);

        // Sharing with friends while no one is signed in signs in to Facebook.
        ((CheckBox) page.findViewById(R.id.checkbox_text_check)).setChecked(true);
        // Ticking the box starts a Facebook sign-in, polled until the user info is known.
        waitUntil(() -> !GOFacebook.from(app).isFacebookUserInfoUnknown(app));
    }

    @Test
    public void aFavouriteAddedOnADetailScreenShowsTheStarAndTheFirstOpensTheFavourites() {
        onboarded();
        festival(0, 0);
        GOMainMobileActivity activity = launch(null);
        Bundle args = new Bundle();
        args.putInt("com.allevan.android.goevent.extra.GOEVENT_ID", 3);
        args.putInt("com.allevan.android.goevent.extra.GOEVENT_TYPE", 2);
        // Opens the detail screen for type 2, id 3, on top of the home screen.
        activity.pushFragment((GOFragment) content(activity), DetailViewConfiguration.getDetailClassForType(2), args);
        idle();
        View favourite = content(activity).getView().findViewById(R.id.detail_favorite_button);
        favourite.performClick();
        // The star is an ImageView added directly to the decor view.
        ImageView star = star(activity);
        assertEquals(View.VISIBLE, star.getVisibility());
        assertNotNull(star.getAnimation());
        // 1.6 s covers the star animation; after it, the first favourite has opened the favourites
        // menu.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertTrue(activity.getSlidingMenu().isSecondaryMenuShowing());

        // Later favourites only show the star.
        activity.getSlidingMenu().showContent();
        favourite.performClick();
        // Two taps remove and add again, so the item ends up a favourite by an add that is not the
        // first.
        favourite.performClick();
        assertTrue(GOFavoriteManager.from(app).isFavorite(2, 3));
        assertEquals(View.VISIBLE, star.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        // Only the first favourite opens the menu.
        assertFalse(activity.getSlidingMenu().isSecondaryMenuShowing());
    }

    @Test
    public void favouritesShowTheErrorWhenTheirQueryFailsAndFollowChangesWhilePausedOnly() throws Exception {
        onboarded();
        // With Venues renamed, the favourites query fails and the error state replaces the list.
        sql("ALTER TABLE Venues RENAME TO Stages");
        View page = launch(null).findViewById(R.id.right_menu_page);
        assertEquals(View.VISIBLE, page.findViewById(R.id.stateful_view).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.fav_list).getVisibility());

        // The table is restored before the second activity is built.
        sql("ALTER TABLE Stages RENAME TO Venues");
        ActivityController<GOMainMobileActivity> controller = start(null, null);
        EnhancedListView list = (EnhancedListView) controller.get().findViewById(R.id.right_menu_page).findViewById(R.id.fav_list);
        int empty = list.getCount();
        // A dialog over the screen pauses it without stopping it.
        controller.pause().resume();
        GOFavoriteManager.from(app).edit().addBaseObject("Drum Workshop", 0, 1).commit();
        // The list still grows after a pause and resume, so it keeps following changes.
        waitUntil(() -> list.getCount() > empty);
    }

    // Menu bar, popups, alerts, updates ---------------------------------------------------------------------------

    @Test
    public void menuBarShowsWhatsOnDuringTheFestivalTheAudioPopupWithItsIconAndTheBottomPlayerByText() {
        onboarded();
        festival(0, 0);
        // New data: a show on stage now.
        long now = System.currentTimeMillis();
        // A show from half an hour ago to half an hour ahead is on stage now.
        Date start = new Date(now - 1800000L);
        Date end = new Date(now + 1800000L);
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.US);
        // The popup line for it begins with the start time and the artist's name.
        sql("INSERT INTO Shows (object_type, object_id, date_start, time_start, date_end, time_end, venue_id) VALUES (2, 8, ?, ?, ?, ?, 3)",
                GCSQLiteUtils.sqliteDateString(start), time.format(start), GCSQLiteUtils.sqliteDateString(end), time.format(end));
        ActivityController<GOMainMobileActivity> controller = start(null, null);
        GOMainMobileActivity activity = controller.get();
        View whatsOnButton = activity.getMenuBar().getCustomLeftButton();
        assertEquals(View.VISIBLE, whatsOnButton.getVisibility());
        whatsOnButton.performClick();
        WhatsOnPopup whatsOn = popup(activity, WhatsOnPopup.class);
        assertTrue(whatsOn.isShowing());
        assertNotNull(findText(whatsOn, text(100120)));
        assertTrue(findTextStartingWith(whatsOn, time.format(start) + "  Kai Rivers").isShown());
        // A second tap on the same button closes the popup.
        whatsOnButton.performClick();
        assertFalse(whatsOn.isShowing());
        // A screen may change the menu bar; resetting puts what's on back.
        activity.getMenuBar().setCustomLeftButton(new ImageView(activity));
        activity.resetMenuBar();
        // resetMenuBar puts back the same button instance, not a new one.
        assertSame(whatsOnButton, activity.getMenuBar().getCustomLeftButton());

        // Text 502105 shows the bottom player, except on the screens without it.
        View bottomPlayer = activity.findViewById(R.id.bottom_player);
        assertEquals(View.VISIBLE, bottomPlayer.getVisibility());
        activity.pushFragment((GOFragment) content(activity), QuizAudioFragment.class);
        idle();
        // The quiz audio screen hides the bottom player; popping it shows the player again.
        assertEquals(View.GONE, bottomPlayer.getVisibility());
        activity.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, bottomPlayer.getVisibility());

        // Once the festival is over, what's on goes.
        festival(-3, -2);
        // A pause and resume re-reads the festival dates; INVISIBLE keeps the button's space in
        // the bar.
        controller.pause().resume();
        assertFalse(whatsOn.isShowing());
        assertEquals(View.INVISIBLE, whatsOnButton.getVisibility());

        // Otherwise the menu bar's audio button opens the audio popup, its icon following the player.
        setText(502105, "false");
        festival(0, 0);
        // A new launch reads the changed text.
        activity = launch(null);
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_player).getVisibility());
        ImageView audio = (ImageView) activity.getMenuBar().getCustomRightButton();
        audio.performClick();
        assertTrue(popup(activity, AudioPlayerPopup.class).isShowing());
        // shows compares bitmaps pixel by pixel, so the icon state is checked by the image drawn.
        assertTrue(shows(audio, "menubar_button_audioplayer_idle"));
        String radio = "https://radio.example/live.mp3";
        // Robolectric's media player needs info for a source before it can prepare it: 1 h long,
        // ready after 100 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(radio), new ShadowMediaPlayer.MediaInfo(3600000, 100));
        Bundle radioArgs = new Bundle();
        radioArgs.putString("com.allevan.android.goevent.args.AUDIO_URL", radio);
        GOAudioManager.from(app).playItem(new GOAudioTrackItem(GOAudioConstants.AudioType.AudioTypeLive, radio), radioArgs);
        // 300 ms lets the player prepare and start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(shows(audio, "menubar_button_audioplayer_playing"));
        GOAudioManager.from(app).togglePlayStop();
        idle();
        assertTrue(shows(audio, "menubar_button_audioplayer_idle"));
        // Releases the player so the next test starts idle.
        GOAudioManager.from(app).release(null);
    }

    @Test
    public void aLowBatteryDuringTheFestivalOffersTheDeezerPageOnceAndAPreviewEndOffersDeezer() throws Exception {
        onboarded();
        festival(0, 0);
        // 15 % while discharging, during the festival, brings the alert on start.
        battery(15, BatteryManager.BATTERY_STATUS_DISCHARGING);
        ActivityController<GOMainMobileActivity> controller = start(null, null);
        GOMainMobileActivity activity = controller.get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(502333), shadowOf(alert).getTitle());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeezerHtmlFragment.class.getName(), page.getStringExtra(GCOneFragmentActivity.EXTRA_FRAGMENT_CLASS));
        // The positive button opens DeezerHtmlFragment with ID 200010 in a modal host.
        assertEquals(200010, page.getBundleExtra(GCOneFragmentActivity.EXTRA_FRAGMENT_ARGS).getInt("com.allevan.android.goevent.extra.ID"));
        // Not again within the interval (text 502210), nor while charging.
        ShadowAlertDialog.reset();
        controller.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // With the last alert date reset, only the charging state keeps the alert away.
        prefs().edit().putLong(GOUtils.getDeezerLastAlertDate(), 0).commit();
        battery(15, BatteryManager.BATTERY_STATUS_CHARGING);
        controller.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The end of a 30-second Deezer preview offers to log in to Deezer above the bottom player.
        String track = "https://cdn.example/1.mp3";
        // A 30 s preview, ready after 100 ms; idling for 31 s plays it to its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(30000, 100));
        GOAudioTrackItem item = new GOAudioTrackItem(GOAudioConstants.AudioType.AudioTypeDeezerPlaylist, "https://www.deezer.com/playlist/1");
        item.setTrackUrl(track);
        item.setTrackDuration(30000);
        GOAudioManager.from(app).playItem(item, new Bundle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(31000));
        PopupWindow offer = shadowOf(app).getLatestPopupWindow();
        assertTrue(offer.isShowing());
        assertEquals(text(502307), ((TextView) offer.getContentView().findViewById(R.id.text)).getText());
        // A flag is saved once the offer has been shown.
        assertTrue(prefs().getBoolean(GOUtils.getDeezerPopupShown(), false));
        // A tap signs in to Deezer; without a premium account nor the Deezer app, the app is offered.
        temp.write("api.deezer.com/user/me/index.json", "{\"id\":5,\"name\":\"sam\",\"status\":1,\"type\":\"user\"}");
        // The tap starts a Deezer sign-in that reads the user file just written.
        offer.getContentView().performClick();
        waitUntil(() -> !offer.isShowing());
        assertEquals(text(502309), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        GOAudioManager.from(app).release(null);
    }

    /** A screen that counts its refreshes after updates. */
    public static class CountingScreen extends GOFragment {
        /**
         * Static, so the test can read and reset it while the framework creates the instance;
         * reset just before the update.
         */
        static int refreshed;

        @Override
        public void refreshAtferOTA() {
            refreshed++;
        }

        @Override
        public String getMetricsViewName() {
            return "NO_ANALYTICS";
        }
    }

    @Test
    public void anUpdateReceivedWhileOpenRebuildsTheMenusAndRefreshesTheScreens() throws Exception {
        onboarded();
        // Today lies inside the festival, so the schedule opens on today.
        festival(-1, 1);
        GOMainMobileActivity activity = launch(null);
        // During the festival the schedule opens on today.
        assertEquals(GCSQLiteUtils.sqliteDateString(new Date()), day(content(activity)));
        // Two screens are pushed so CountingScreen sits under the top one.
        activity.pushFragment((GOFragment) content(activity), CountingScreen.class);
        idle();
        activity.pushFragment((GOFragment) content(activity), QuizAudioFragment.class);
        idle();
        CountingScreen.refreshed = 0;
        // Kept to check that the update replaces the left menu fragment.
        Fragment leftMenu = activity.getFragmentManager().findFragmentById(R.id.menu_frame);
        activity.getSlidingMenu().showSecondaryMenu();
        idle();

        // The update renamed the schedule and moved the festival to tomorrow; the managers reload as after an update.
        setText(100111, "Line-up");
        festival(1, 2);
        ((GoeventApplication) app).flushManagers();
        Intent update = new Intent("com.allevan.android.goevent.gcframework.action.OTA");
        // An update of type 0 rebuilds the menus and refreshes the screens.
        LocalBroadcastManager.getInstance(app).sendBroadcast(update.putExtra("com.allevan.android.goevent.gcframework.extra.OTA_TYPE", 0));
        idle();
        ListView menu = leftMenu(activity);
        assertNotSame(leftMenu, activity.getFragmentManager().findFragmentById(R.id.menu_frame));
        // The schedule's menu position follows its place in the features list.
        int schedule = FeatureHelper.getFeatures().indexOf("shows");
        assertEquals("shows", menu.getItemAtPosition(schedule));
        assertEquals("Line-up", ((TextView) menu.getAdapter().getView(schedule, null, menu)).getText());
        // The screen under the top one is refreshed too.
        assertEquals(1, CountingScreen.refreshed);
        // Sharing favourites with no Facebook user: the sign-in is cancelled and the app goes on.
        new File(temp.root, "graph.facebook.com/me/index.json").delete();
        CheckBox share = activity.findViewById(R.id.right_menu_page).findViewById(R.id.checkbox_text_check);
        share.setChecked(true);
        // The cancelled sign-in unticks the box again.
        waitUntil(() -> !share.isChecked());
        assertFalse(activity.isFinishing());
        // The schedule opens on the festival's new first day.
        menu.performItemClick(null, schedule, schedule);
        idle();
        // The festival now starts tomorrow, so the schedule opens on tomorrow's date.
        assertEquals(GCSQLiteUtils.sqliteDateString(new Date(System.currentTimeMillis() + 86400000L)), day(content(activity)));

        // Other updates do not concern the main screen.
        leftMenu = activity.getFragmentManager().findFragmentById(R.id.menu_frame);
        // An update of type 2 leaves the left menu fragment in place.
        LocalBroadcastManager.getInstance(app).sendBroadcast(update.putExtra("com.allevan.android.goevent.gcframework.extra.OTA_TYPE", 2));
        idle();
        assertSame(leftMenu, activity.getFragmentManager().findFragmentById(R.id.menu_frame));
    }

    // Helpers -----------------------------------------------------------------------------------------------------

    private GOMainMobileActivity launch(Intent intent) {
        return start(intent, null).get();
    }

    /**
     * Records the controller for tearDown, runs the activity to resumed with or without a saved
     * state, then idles.
     */
    private ActivityController<GOMainMobileActivity> start(Intent intent, Bundle savedState) {
        ActivityController<GOMainMobileActivity> controller = Robolectric.buildActivity(GOMainMobileActivity.class, intent);
        started.add(controller);
        if (savedState == null) {
            controller.setup();
        } else {
            controller.setup(savedState);
        }
        idle();
        return controller;
    }

    private void onboarded() {
        prefs().edit().putBoolean(GOUtils.getOnBoardingIsFinishedKey(), true).commit();
    }

    private static ListView leftMenu(GOMainMobileActivity activity) {
        return (ListView) activity.getFragmentManager().findFragmentById(R.id.menu_frame).getView();
    }

    /**
     * Popups are children of popup_frame; returns the first of the given type, or null when none
     * is shown.
     */
    private static <T extends GCPopup> T popup(GOMainMobileActivity activity, Class<T> type) {
        ViewGroup frame = (ViewGroup) activity.findViewById(R.id.popup_frame);
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (type.isInstance(frame.getChildAt(i))) {
                return type.cast(frame.getChildAt(i));
            }
        }
        return null;
    }

    /**
     * Returns the first ImageView directly under the decor view, or null when there is none.
     */
    private static ImageView star(GOMainMobileActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof ImageView) {
                return (ImageView) decor.getChildAt(i);
            }
        }
        return null;
    }

    /** True when the button shows the design image. */
    private boolean shows(ImageView button, String designImage) {
        // The drawable must be a BitmapDrawable or the cast fails; Bitmap.sameAs compares the
        // pixels.
        return ((BitmapDrawable) button.getDrawable()).getBitmap().sameAs(GOImageManager.from(app).getDesignBitmap(designImage));
    }

    private static TextView findText(View view, String text) {
        return findTextStartingWith(view, text, true);
    }

    private static TextView findTextStartingWith(View view, String text) {
        return findTextStartingWith(view, text, false);
    }

    /**
     * Depth-first search of the view tree. It returns the first TextView, in child order, whose
     * text equals the given text or starts with it, or null.
     */
    private static TextView findTextStartingWith(View view, String text, boolean whole) {
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            if (whole ? shown.equals(text) : shown.startsWith(text)) {
                return (TextView) view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findTextStartingWith(((ViewGroup) view).getChildAt(i), text, whole);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Swipes the row of the list to the right, across most of its width. */
    private static void swipe(ListView list, View row) {
        // The vertical middle of the row, so every event lands on that row.
        float y = row.getTop() + row.getHeight() / 2f;
        long time = android.os.SystemClock.uptimeMillis();
        // Down at x 10, moves to 60 and then to 90 % of the row width, then up, with the four
        // events 50 ms apart.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 60, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, row.getWidth() * 0.9f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 150, MotionEvent.ACTION_UP, row.getWidth() * 0.9f, y, 0));
    }

    private void setText(int id, String text) {
        // Updates the text row, then flushes GOTextManager so the next read sees it.
        sql("UPDATE Texts SET text = ? WHERE _id = ?", text, id);
        GOTextManager.from(app).flush(app);
    }

    private static String day(Fragment timeline) {
        // Reads the date argument the timeline was opened with.
        return GCSQLiteUtils.sqliteDateString((Date) timeline.getArguments().getSerializable("com.allevan.android.goevent.DATE"));
    }

    private static Fragment content(GOMainMobileActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The onboarding is added straight to the decor view; null means it is not shown.
     */
    private static GOOnBoardingView onboarding(GOMainMobileActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof GOOnBoardingView) {
                return (GOOnBoardingView) decor.getChildAt(i);
            }
        }
        return null;
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
    }

    private String text(int id) {
        return GOTextManager.from(app).getString(id);
    }

    private void sql(String sql, Object... args) {
        // execSQL with bind arguments, so values need no quoting.
        GOSQLiteProvider.getInstance(app).getDatabase().execSQL(sql, args);
    }

    private void config(String key, String value) {
        sql("UPDATE AppConfiguration SET value = ? WHERE config_key = ?", value, key);
        // Flushes GOConfigManager so screens read the new value.
        GOConfigManager.from(app).flush(app);
    }

    /** The festival from today + startDays to today + endDays. */
    private void festival(int startDays, int endDays) {
        // Each day is 86 400 000 ms from now: festival(−3, −2) ran from three days ago to two days
        // ago.
        config("general_date_start", GCSQLiteUtils.sqliteDateString(new Date(System.currentTimeMillis() + startDays * 86400000L)));
        config("general_date_end", GCSQLiteUtils.sqliteDateString(new Date(System.currentTimeMillis() + endDays * 86400000L)));
    }

    private void battery(int level, int status) {
        // A sticky broadcast, so receivers registered later still get this battery state; the
        // level is out of a scale of 100.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
