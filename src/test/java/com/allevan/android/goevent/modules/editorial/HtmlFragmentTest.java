/*
 * Robolectric tests of the HTML editorial screens. Each test opens HtmlFragment or
 * DeezerHtmlFragment inside GCOneFragmentActivity with fragment arguments, then inspects the web
 * view through its shadow. awaitPage waits until the fragment has passed its page to
 * loadDataWithBaseURL, plays the page-finished and image-error callbacks, and returns the HTML.
 * The tests search that HTML for texts from GOTextManager and for injected CSS. Separate tests
 * cover back navigation through web history, the empty state for blank text, and links leaving the
 * Deezer page.
 */
package com.allevan.android.goevent.modules.editorial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.web.WebContentFragment;
import com.allevan.android.goevent.goframework.web.WebContentFragmentTest;
import com.allevan.android.goevent.root.GoeventApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HtmlFragmentTest {

    private GoeventApplication app;
    private GOTextManager texts;

    @Before
    public void setUp() {
        app = (GoeventApplication) RuntimeEnvironment.getApplication();
        // Managers are flushed before GOTextManager is fetched, so expected texts come from the
        // same fresh manager the screen uses.
        app.flushManagers();
        texts = GOTextManager.from(app);
    }

    private Activity open(Class<?> fragmentClass, Bundle args) {
        Intent intent = FeatureHelper.createModalFragmentActivity(app, fragmentClass, args);
        // Drives the one-fragment activity through its full setup lifecycle, so the fragment's
        // view exists on return.
        return Robolectric.buildActivity(GCOneFragmentActivity.class, intent).setup().get();
    }

    /** Waits for the page prepared off the main thread, lets the web view finish loading it and returns it. */
    private static String awaitPage(Activity activity) throws InterruptedException {
        WebView webView = activity.findViewById(R.id.web_view);
        // Up to 500 polls, 10 ms apart (about five seconds). Sleeping before idling lets
        // off-thread work post its result before the looper runs.
        for (int i = 0; i < 500 && shadowOf(webView).getLastLoadDataWithBaseURL() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Robolectric's web view loads nothing, so the test calls the page-finished callback
        // itself.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, null);
        // An image of the page that fails to load keeps the page.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebContentFragmentTest.request(false), null);
        // After both callbacks the web view must still be visible.
        assertEquals(View.VISIBLE, webView.getVisibility());
        // Returns the HTML string that was passed to loadDataWithBaseURL.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void htmlTextShowsWithInjectedCssAndBackWalksHistory() throws InterruptedException {
        Bundle args = HtmlFragment.createArgs(200001);
        args.putString(WebContentFragment.ARGS_INJECTED_CSS, "h1 { font-size: 20px; }");
        Activity activity = open(HtmlFragment.class, args);
        String page = awaitPage(activity);
        // The text sits directly inside body, with nothing added around it.
        assertTrue(page.contains("<body>" + texts.getString(200001) + "</body>"));
        assertTrue(page.contains("h1 { font-size: 20px; }"));

        WebView webView = activity.findViewById(R.id.web_view);
        // Two history entries give the web view something to go back to. So back is handled by
        // goBack rather than by finishing the activity.
        shadowOf(webView).pushEntryToHistory("https://links.example/a");
        shadowOf(webView).pushEntryToHistory("https://links.example/b");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // The activity stays open because back was spent on the web history.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void blankContentShowsTheEmptyState() {
        // Text 299999 gives blank content, so the stateful view shows its empty title, text 50700.
        Activity activity = open(HtmlFragment.class, HtmlFragment.createArgs(299999));
        TextView title = activity.findViewById(R.id.stateful_view_title);
        assertTrue(title.isShown());
        assertEquals(texts.getString(50700), title.getText().toString());
    }

    @Test
    public void deezerPageOfTheBatteryAlertKeepsNoLinkIn() throws InterruptedException {
        // as the alert opens it for a user without a Deezer session
        Bundle extras = new Bundle();
        // The page id is read from a text entry and parsed as an int; a non-numeric entry would
        // make parseInt throw.
        extras.putInt("com.allevan.android.goevent.extra.ID", Integer.parseInt(texts.getString(502203)));
        extras.putBoolean("com.allevan.android.goevent.extra.FORCE_OWN_CLIENT", true);
        Activity activity = open(DeezerHtmlFragment.class, extras);
        // The Deezer page shows text 200010.
        assertTrue(awaitPage(activity).contains(texts.getString(200010)));

        WebView webView = activity.findViewById(R.id.web_view);
        // Returning true means the web view does not navigate itself. Instead, an activity is
        // started with the link as its data.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.deezer.example/offer"));
        assertEquals("https://www.deezer.example/offer", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
