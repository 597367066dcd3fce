package com.allevan.android.goevent.root.mobile;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.goframework.facebook.GOFacebook;
import com.allevan.android.goevent.goframework.manager.GOAccountManager;
import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.onboarding.GOOnBoardingView;
import com.allevan.android.goevent.root.GoeventApplication;
import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import localserver.LocalWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GOMainMobileActivityTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private File root;
    private LocalWebServer server;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ((GoeventApplication) app).flushManagers();
        LoginManager.getInstance().logOut();
        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
        root = temp.newFolder("server");
        server = new LocalWebServer(root);
        server.start();
        write("graph.facebook.com/me/index.json", "{\"id\":\"1001\",\"name\":\"Sam Sample\",\"email\":\"sam@example.com\","
                + "\"gender\":\"female\",\"locale\":\"en_GB\",\"timezone\":1,\"age_range\":{\"min\":21}}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // Start and the startup sequence ------------------------------------------------------------------------------

    @Test
    public void firstStartShowsTheOnboardingThenTheHomeFeatureAndARestartSkipsIt() throws Exception {
        festival(0, 0);
        GOMainMobileActivity activity = launch(null);
        // During the festival the home feature is the schedule.
        assertEquals(FeatureHelper.getFragmentIntentForFeature(app, "shows").clzz, content(activity).getClass());

        GOOnBoardingView onboarding = onboarding(activity);
        assertEquals(text(106905), ((TextView) onboarding.findViewById(R.id.onboarding_title)).getText());
        // With its box ticked, the Facebook page signs in, then the location page shows.
        onboarding.findViewById(R.id.onboarding_cta_button).performClick();
        waitUntil(() -> text(106931).equals(((TextView) onboarding.findViewById(R.id.onboarding_title)).getText().toString()));
        assertFalse(GOFacebook.from(app).isFacebookUserInfoUnknown(app));
        assertTrue(GOAccountManager.from(app).isFavoriteSharingEnabled());
        // Without its box, the location page asks nothing and the onboarding ends on the home feature.
        ((CheckBox) onboarding.findViewById(R.id.checkbox_text_check)).setChecked(false);
        onboarding.findViewById(R.id.onboarding_cta_button).performClick();
        idle();
        assertNull(onboarding.getParent());
        assertTrue(prefs().getBoolean(GOUtils.getOnBoardingIsFinishedKey(), false));
        assertTrue(content(activity).isResumed());

        assertNull(onboarding(launch(null)));
    }

    @Test
    public void startupSequenceEndsOnceAndKeepsItsStateAcrossRecreation() {
        config("left_menu_open", "true");
        // Every onboarding step has its permission: the onboarding is marked done without showing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.getSharedPreferences(GOUtils.getFacebookPrefId(), Context.MODE_PRIVATE).edit().putString("id", "1001").commit();
        ActivityController<GOMainMobileActivity> controller = Robolectric.buildActivity(GOMainMobileActivity.class).setup();
        idle();
        assertNull(onboarding(controller.get()));
        assertTrue(prefs().getBoolean(GOUtils.getOnBoardingIsFinishedKey(), false));
        // The end of the sequence opens the left menu, as configured.
        assertTrue(controller.get().getSlidingMenu().isMenuShowing());

        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        assertEquals(7, saved.getInt(GOUtils.getStartingStateKey()));
        controller.recreate();
        idle();
        assertFalse(controller.get().getSlidingMenu().isMenuShowing());
        GOMainMobileActivity restored = Robolectric.buildActivity(GOMainMobileActivity.class).setup(saved).get();
        idle();
        assertFalse(restored.getSlidingMenu().isMenuShowing());
    }

    @Test
    public void openingFromANotificationOrWithAForwardedIntentSkipsTheStart() {
        Intent notification = new Intent().putExtra("com.allevan.android.goevent.goframework.manager.GONotificationManager.EXTRA_NOTIFICATION_ID", "n7");
        GOMainMobileActivity activity = launch(notification);
        assertNull(onboarding(activity));
        assertTrue(app.getSharedPreferences(GOUtils.NOTIFICATION_PREFS, Context.MODE_PRIVATE).getBoolean("n7", false));
        assertFalse(activity.getIntent().hasExtra("com.allevan.android.goevent.goframework.manager.GONotificationManager.EXTRA_NOTIFICATION_ID"));

        Intent page = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://festival.example/news"));
        activity = launch(new Intent().putExtra("com.allevan.android.goevent.extra.INTENT", page));
        assertNull(onboarding(activity));
        assertEquals(page.getData(), shadowOf(activity).getNextStartedActivity().getData());
        assertFalse(activity.getIntent().hasExtra("com.allevan.android.goevent.extra.INTENT"));
    }

    // Helpers -----------------------------------------------------------------------------------------------------

    private GOMainMobileActivity launch(Intent intent) {
        GOMainMobileActivity activity = Robolectric.buildActivity(GOMainMobileActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static Fragment content(GOMainMobileActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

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
        GOSQLiteProvider.getInstance(app).getDatabase().execSQL(sql, args);
    }

    private void config(String key, String value) {
        sql("UPDATE AppConfiguration SET value = ? WHERE config_key = ?", value, key);
        GOConfigManager.from(app).flush(app);
    }

    /** The festival from today + startDays to today + endDays. */
    private void festival(int startDays, int endDays) {
        config("general_date_start", GCSQLiteUtils.sqliteDateString(new Date(System.currentTimeMillis() + startDays * 86400000L)));
        config("general_date_end", GCSQLiteUtils.sqliteDateString(new Date(System.currentTimeMillis() + endDays * 86400000L)));
    }

    private void battery(int level, int status) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private void write(String path, String text) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread run (its clock going on) until condition holds; fails after 10 s. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }
}
