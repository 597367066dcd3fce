/*
 * Checks the version strings sent in a support mail, and how the Deezer intent switches from the
 * store page to the installed app. The setup flushes the application's managers, so no cached
 * state is carried from one test into the next. Shared preferences and the Robolectric package
 * manager are changed within a test to steer each result.
 */
package com.allevan.android.goevent.goframework.util;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import com.allevan.android.goevent.goframework.ota.GOUpdateService;
import com.allevan.android.goevent.root.GoeventApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GOAppInfoTest {

    private Application app;

    @Before
    public void setUp() {
        // The Robolectric application is the app's own application class, which the cast on the
        // next line relies on.
        app = RuntimeEnvironment.getApplication();
        ((GoeventApplication) app).flushManagers();
    }

    @Test
    public void versionsForTheSupportMail() {
        assertEquals("6.19.4", GOAppInfo.getProjectVersionName(app));
        // Sets the images version equal to the bundle version, which makes the I: part match the
        // S: part, 53 here.
        GOUpdateService.initialiseImagesVersionToBundleVersion(app);
        // The map's local version stored here, 3, is what appears as M:3 in the data version
        // string.
        app.getSharedPreferences("goevent", 0).edit().putInt(GOUtils.getMapLocalKey(), 3).commit();
        assertEquals("S:53 - I:53 - M:3<br />", GOAppInfo.getDataVersion(app));
    }

    @Test
    public void deezerStorePageUntilTheAppIsInstalled() {
        // Robolectric's package manager starts without the Deezer package, so the store branch is
        // taken first.
        assertFalse(GOApps.isAppInstalled(app, GOApps.DEEZER));
        Intent store = GOApps.getIntentForDeezerAppOrPlayStore(app, "from_test");
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store URL carries a referrer whose parameter value is URL-encoded, hence %3D for the
        // inner equals sign.
        assertEquals("market://details?id=deezer.android.app&referrer=utm_source%3Dsampleevent", store.getDataString());
        // Sending the user to the store is logged under the GOMetrics tag, with the caller's
        // source appended to the path.
        assertTrue(ShadowLog.getLogsForTag("GOMetrics").get(0).msg.contains("/redirect_store/from_test"));

        installDeezer();
        assertTrue(GOApps.isAppInstalled(app, GOApps.DEEZER));
        Intent launch = GOApps.getIntentForDeezerAppOrPlayStore(app, "from_test");
        // Once the package and its launcher are known, the intent targets the Deezer package
        // itself.
        assertEquals(GOApps.DEEZER, launch.getComponent().getPackageName());
    }

    /**
     * Registers the package and a launcher activity resolving for a MAIN/LAUNCHER intent
     * restricted to that package; without the resolve info the package exists but has no activity
     * to launch.
     */
    private void installDeezer() {
        PackageInfo deezer = new PackageInfo();
        deezer.packageName = GOApps.DEEZER;
        shadowOf(app.getPackageManager()).installPackage(deezer);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = GOApps.DEEZER;
        launcher.activityInfo.name = "deezer.android.app.Launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(GOApps.DEEZER), launcher);
    }
}
