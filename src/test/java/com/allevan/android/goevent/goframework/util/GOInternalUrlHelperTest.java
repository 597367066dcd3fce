/*
 * Checks the internal URL helper: whether a link can be opened, how its pattern splits type from
 * rest, map argument bundles, and the intents built for external types. Rows are inserted into the
 * app's database and the text manager is flushed, so availability is judged against data the test
 * controls. The setup flushes managers so each test reloads from the database.
 */
package com.allevan.android.goevent.goframework.util;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.modules.googlemap.GOMarker;
import com.allevan.android.goevent.modules.videoatlaunch.GOTeaserUtils;
import com.allevan.android.goevent.root.GoeventApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GOInternalUrlHelperTest {

    private GoeventApplication app;

    @Before
    public void setUp() {
        app = (GoeventApplication) RuntimeEnvironment.getApplication();
        app.flushManagers();
    }

    private boolean available(String url) {
        return GOInternalUrlHelper.isAvailable(app, url);
    }

    @Test
    public void availabilityAnswersForEachType() {
        // Writes go straight to the provider's database, so the checks below see these rows.
        SQLiteDatabase db = GOSQLiteProvider.getInstance(app).getDatabase();
        // Artist 901 exists after this insert; 904 is never inserted and serves as the missing
        // case.
        db.execSQL("INSERT INTO Artists (_id, title) VALUES (?, ?)", new Object[]{901, "The Late Comers"});
        // Text 299001 is added in language 1, while 299002 stays absent.
        db.execSQL("INSERT INTO Texts (_id, language, text) VALUES (?, 1, ?)", new Object[]{299001, "<p>Lost and found</p>"});
        // Without this flush the text manager would keep its earlier texts and miss the new row.
        GOTextManager.from(app).flush(app);

        assertTrue(available("internal://artist/901"));
        assertFalse(available("internal://artist/904"));
        // A non-numeric ID is not available, rather than causing an error.
        assertFalse(available("internal://artist/abc"));
        assertTrue(available("internal://html/299001"));
        assertFalse(available("internal://html/299002"));
        // bundled features, url/... ones included
        assertTrue(available("internal://feature/infos"));
        // Of URL features, only one bundled address counts as available; another host on the next
        // line does not.
        assertTrue(available("internal://feature/url/http%3A%2F%2Flinks.example%2FGCxNdM"));
        assertFalse(available("internal://feature/url/http%3A%2F%2Fother.example%2Fpage"));
        assertFalse(available("internal://feature/lottery"));
        // These types are available whatever arguments follow them; each URL is passed as the
        // failure message.
        for (String always : new String[]{"googlemap/1", "simplegooglemap/1$2$pin.png", "market/details?id=x", "rateapp/", "shareapp/", "teaser/", "maps/1"}) {
            assertTrue(always, available("internal://" + always));
        }
        assertFalse(available("internal://lottery/1"));
        // An external URL does not match the internal scheme, so it is not available.
        assertFalse(available("https://links.example/page"));
    }

    @Test
    public void internalPatternAndLinkTypes() {
        // Group 1 is the type up to the first slash, and group 2 is everything after it, still
        // encoded.
        Matcher matcher = GOInternalUrlHelper.INTERNAL_PATTERN.matcher("internal://feature/url/http%3A%2F%2Flinks.example%2FGCxNdM");
        assertTrue(matcher.find());
        assertEquals("feature", matcher.group(1));
        assertEquals("url/http%3A%2F%2Flinks.example%2FGCxNdM", matcher.group(2));
        // A type with no slash after it does not match, so "teaser/" works but "teaser" does not.
        assertFalse(GOInternalUrlHelper.INTERNAL_PATTERN.matcher("internal://teaser").find());

        // simple maps: lat$lng$icon[$background], icons by path
        Bundle point = GOInternalUrlHelper.getBundleForCustomMap("simplegooglemap", "47.5$-1.25$https://files.example/pin.png$bg.png");
        // The venue infos come from the first two parts; the optional fourth background part is
        // accepted.
        GOMarker.VenueInfos infos = (GOMarker.VenueInfos) point.getSerializable("com.allevan.android.goevent.fragment.ARGS_VENUE_INFOS");
        assertEquals(47.5, infos.getLatitude(), 0);
        assertEquals(-1.25, infos.getLongitude(), 0);
        // Fewer than three dollar-separated parts give no bundle.
        assertNull(GOInternalUrlHelper.getBundleForCustomMap("simplegooglemap", "47.5$-1.25"));
        // Only the simplegooglemap type produces a custom bundle; googlemap gives null even with
        // valid parts.
        assertNull(GOInternalUrlHelper.getBundleForCustomMap("googlemap", "47.5$-1.25$pin.png"));

        // A market path is carried over to a market: scheme URL unchanged.
        assertEquals("market://details?id=com.example.app", GOInternalUrlHelper.getIntent(app, "internal://market/details?id=com.example.app").getDataString());
        assertEquals(GOAppInfo.getApplicationMarketAppUrl(app), GOInternalUrlHelper.getIntent(app, "internal://rateapp/").getDataString());
        Intent teaser = GOInternalUrlHelper.getIntent(app, "internal://teaser/");
        // The teaser intent plays the bundled video URL with an explicit video/mp4 type.
        assertEquals(GOTeaserUtils.TEASER_VIDEO_URL, teaser.getDataString());
        assertEquals("video/mp4", teaser.getType());
        // An unknown type and a non-numeric artist ID both give no intent.
        assertNull(GOInternalUrlHelper.getIntent(app, "internal://lottery/1"));
        assertNull(GOInternalUrlHelper.getIntent(app, "internal://artist/abc"));
    }
}
