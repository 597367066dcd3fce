/*
 * Opens the web content fragment inside the one-fragment activity and calls its WebViewClient
 * callbacks by hand, since Robolectric's WebView loads nothing itself. It checks that the loading
 * title shows until the page finishes, and that only a main-frame error hides the web view. Links
 * leave for the browser once the page is shown, but the URL feature keeps its first redirect in.
 * With no network the error title shows and nothing is loaded.
 */
package com.allevan.android.goevent.goframework.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.root.GoeventApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebContentFragmentTest {

    /**
     * PAGE is both the page loaded and the URL every stub request reports.
     */
    private static final String PAGE = "https://links.example/lineup";

    private GoeventApplication app;

    @Before
    public void setUp() {
        app = (GoeventApplication) RuntimeEnvironment.getApplication();
        app.flushManagers();
    }

    /** Opens the web screen with args in its modal. */
    private Activity open(Bundle args) {
        // Builds the modal intent naming the fragment class and its arguments; setup then runs the
        // activity through resume so the fragment starts loading.
        Intent intent = FeatureHelper.createModalFragmentActivity(app, WebContentFragment.class, args);
        return Robolectric.buildActivity(GCOneFragmentActivity.class, intent).setup().get();
    }

    private static Bundle pageArgs() {
        Bundle args = new Bundle();
        args.putString(WebContentFragment.ARGS_URL, PAGE);
        return args;
    }

    /** The title the stateful view shows, or null while it shows the page. */
    static String stateTitle(Activity activity) {
        // isShown is true only when the view and every ancestor are visible, which tells the state
        // view apart from the page.
        TextView title = activity.findViewById(R.id.stateful_view_title);
        return title.isShown() ? title.getText().toString() : null;
    }

    /** A request of the web view: the page itself, or one of its images. */
    public static WebResourceRequest request(final boolean forMainFrame) {
        // Only the main-frame flag varies between stubs; the fragment decides on it alone in these
        // tests.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(PAGE); }
            public boolean isForMainFrame() { return forMainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void pageLoadsThenShowsAndItsLinksLeave() {
        Activity activity = open(pageArgs());
        WebView webView = activity.findViewById(R.id.web_view);
        // The client is taken from the shadow so its callbacks can be called directly.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The page load starts during setup, before any callback is called.
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        // While loading, the stateful view shows text 110.
        assertEquals(GOTextManager.from(app).getString(110), stateTitle(activity));

        // Finishing the page hides the stateful view and leaves the web view visible.
        client.onPageFinished(webView, PAGE);
        assertNull(stateTitle(activity));
        assertEquals(View.VISIBLE, webView.getVisibility());
        // An image of the page failing keeps the page; the page itself failing shows the error.
        client.onReceivedError(webView, request(false), null);
        assertEquals(View.VISIBLE, webView.getVisibility());
        // A null error is enough, since only the request's main-frame flag matters here.
        client.onReceivedError(webView, request(true), null);
        // The page failing hides the web view with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, webView.getVisibility());

        // After the page has shown, a followed link returns true and goes to the browser as an
        // ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://links.example/tickets"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://links.example/tickets", browser.getDataString());
    }

    @Test
    public void urlFeatureKeepsItsFirstLoadIn() {
        // The URL feature takes the encoded page after "url/" and resolves to this fragment with
        // ready-made arguments.
        FeatureHelper.FragmentIntent feature = FeatureHelper.getFragmentIntentForFeature(app, "url/" + Uri.encode(PAGE));
        assertEquals(WebContentFragment.class, feature.clzz);
        Activity activity = open(feature.args);
        WebView webView = activity.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        // the page's redirect stays in; once the page shows, its links leave
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://links.example/lineup/2016"));
        client.onPageFinished(webView, PAGE);
        // After onPageFinished, the same kind of link is taken out of the web view.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://links.example/tickets"));
        assertEquals("https://links.example/tickets", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void noNetworkShowsTheError() {
        // Clearing the active network makes the fragment see no connection when it opens.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity activity = open(pageArgs());
        // Text 112 is the no-connection title.
        assertEquals(GOTextManager.from(app).getString(112), stateTitle(activity));
        // No URL is handed to the web view at all when offline.
        assertNull(shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
