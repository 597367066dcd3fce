/*
 * Feeds link URLs to the HTML content web client and inspects the activity intent it starts.
 * Internal links must open the matching one-fragment screen with the right arguments. Phone, SMS,
 * web and mail links must leave the app, and unknown ones must start nothing. A real activity
 * hosts the web view, so the started intents can be read from its Robolectric shadow.
 */
package com.allevan.android.goevent.goframework.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.allevan.android.goevent.derivation.DetailViewConfiguration;
import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.web.WebContentFragment;
import com.allevan.android.goevent.modules.base.schedule.venue.VenueScheduleListFragment;
import com.allevan.android.goevent.modules.editorial.HtmlFragment;
import com.allevan.android.goevent.modules.googlemap.GOMarker;
import com.allevan.android.goevent.modules.googlemap.GoogleMapFragment;
import com.allevan.android.goevent.root.GoeventApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GOHtmlContentWebClientTest {

    /**
     * This is the prefix of the fragment argument keys for type, ID and venue.
     */
    private static final String FRAGMENT_ARG = "com.allevan.android.goevent.extra.";

    private GoeventApplication app;
    private Activity activity;
    private WebView webView;

    @Before
    public void setUp() {
        app = (GoeventApplication) RuntimeEnvironment.getApplication();
        app.flushManagers();
        // A fully set-up activity gives the web view a context that can start activities and
        // record them.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new WebView(activity);
    }

    /** Taps the link in app HTML; returns what it started, null for nothing. */
    private Intent tap(String url) {
        // The client claims every URL here, refused ones included, so refusal shows only as no
        // started activity.
        assertTrue(new GOHtmlContentWebClient().shouldOverrideUrlLoading(webView, url));
        // Takes the oldest recorded intent off the shadow's queue, or null when nothing was
        // started.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Checks the fragment class carried by the intent and returns that fragment's argument bundle.
     */
    private static Bundle assertScreen(Class<?> fragmentClass, Intent intent) {
        assertEquals(fragmentClass.getName(), intent.getStringExtra(GCOneFragmentActivity.EXTRA_FRAGMENT_CLASS));
        return intent.getBundleExtra(GCOneFragmentActivity.EXTRA_FRAGMENT_ARGS);
    }

    @Test
    public void internalLinksOpenTheirScreens() {
        // An artist link maps to the detail screen for type 2, with the path number as the ID.
        Bundle artist = assertScreen(DetailViewConfiguration.getDetailClassForType(2), tap("internal://artist/3"));
        assertEquals(2, artist.getInt(FRAGMENT_ARG + "GOEVENT_TYPE"));
        assertEquals(3, artist.getInt(FRAGMENT_ARG + "GOEVENT_ID"));
        // An event link maps to the detail screen for type 0.
        Bundle event = assertScreen(DetailViewConfiguration.getDetailClassForType(0), tap("internal://event/2"));
        assertEquals(0, event.getInt(FRAGMENT_ARG + "GOEVENT_TYPE"));
        assertEquals(2, event.getInt(FRAGMENT_ARG + "GOEVENT_ID"));
        assertEquals(4, assertScreen(VenueScheduleListFragment.class, tap("internal://venue/4")).getInt(FRAGMENT_ARG + "VENUE_ID"));
        // The HTML screen receives the resolved text for ID 200002 as its content, not the ID.
        assertEquals(GOTextManager.from(app).getString(200002),
                assertScreen(HtmlFragment.class, tap("internal://html/200002")).getString(WebContentFragment.ARGS_CONTENT));
        // The URL after feature/url/ is percent-decoded before it is given to the web screen.
        assertEquals("https://links.example/lineup", assertScreen(WebContentFragment.class,
                tap("internal://feature/url/https%3A%2F%2Flinks.example%2Flineup")).getString(WebContentFragment.ARGS_URL));
        // The infos feature opens the HTML screen by text ID 200001 instead of by content.
        assertEquals(200001, assertScreen(HtmlFragment.class, tap("internal://feature/infos")).getInt(HtmlFragment.ARGS_ID));

        // The simple map path is latitude$longitude$icon, split on the dollar sign; the icon here
        // is a full URL.
        Bundle point = assertScreen(GoogleMapFragment.class, tap("internal://simplegooglemap/47.2184$-1.5536$https://files.example/pin.png"));
        // Zero tolerance checks that the latitude survives the string-to-double parse exactly.
        assertEquals(47.2184, ((GOMarker.VenueInfos) point.getSerializable("com.allevan.android.goevent.fragment.ARGS_VENUE_INFOS")).getLatitude(), 0);
        // A googlemap path is mapId/focusedVenueId, here map 1 focused on venue 2.
        Bundle map = assertScreen(GoogleMapFragment.class, tap("internal://googlemap/1/2"));
        assertEquals(1, map.getInt("com.allevan.android.goevent.fragment.ARGS_MAP_ID"));
        assertEquals(2, map.getInt("com.allevan.android.goevent.fragment.ARGS_FOCUSED_VENUE_ID"));
    }

    @Test
    public void otherLinksLeaveTheAppAndUnknownOnesAreRefused() {
        assertEquals("tel:+33240000000", tap("tel:+33240000000").getDataString());
        assertEquals("sms:+33240000000", tap("sms:+33240000000").getDataString());
        assertEquals("https://links.example/tickets", tap("https://links.example/tickets").getDataString());
        // A mail to any address other than the support one opens the mail app without a filled
        // subject.
        assertNull(tap("mailto:friend@mail.example").getStringExtra(Intent.EXTRA_SUBJECT));

        // A stored user ID is expected to show up in the support report body.
        app.getSharedPreferences("goevent", Context.MODE_PRIVATE).edit().putString(GOUtils.getGcUserIdKey(), "user-4242").commit();
        Intent support = tap("mailto:" + GOHtmlContentWebClient.SUPPORT_MAIL);
        assertEquals("mailto:" + GOHtmlContentWebClient.SUPPORT_MAIL, support.getDataString());
        // The subject is the app's text 1 followed by " (Android)".
        assertEquals(GOTextManager.from(app).getString(1) + " (Android)", support.getStringExtra(Intent.EXTRA_SUBJECT));
        String report = support.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The report is passed as the assertion message so a failure shows its full text.
        assertTrue(report, report.contains("App: " + GOAppInfo.getProjectVersionName(app)) && report.contains("user-4242"));

        // Lottery is not a known internal type, so nothing opens.
        assertNull(tap("internal://lottery/1"));
        // The ftp scheme is not handled either.
        assertNull(tap("ftp://files.example/lineup.pdf"));
    }
}
