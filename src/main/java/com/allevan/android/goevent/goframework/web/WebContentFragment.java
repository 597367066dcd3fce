/*
 * Shows either a remote page or a supplied HTML string in a WebView, covered by a StatefulView in
 * a loading, error, empty or content state. onCreateView reads the arguments: a URL loads directly
 * when the network is up, otherwise HTML content goes to GCHtmlUtils and returns through
 * onWebContentPrepared. The view clients then switch to content when a page finishes or to error
 * when the main frame fails. The shared firstLoadInWebView flag decides whether
 * WebContentViewClient lets the WebView follow a link or sends it to an external activity.
 */
package com.allevan.android.goevent.goframework.web;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.util.GCHtmlUtils;
import com.allevan.android.goevent.gcframework.util.GCNetworkUtils;
import com.allevan.android.goevent.gcframework.widget.StatefulView;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.util.GOHtmlContentWebClient;
import com.allevan.android.goevent.goframework.util.GOIntentHelper;

public class WebContentFragment extends GOFragment implements GCHtmlUtils.OnPrepareWebContentListener {

	/**
	 * A non-null ARGS_URL wins over ARGS_CONTENT, and ARGS_FIRST_LOAD_IN_WEBVIEW is read only when
	 * a URL is given.
	 */
	public static final String ARGS_URL = "com.allevan.android.goevent.extra.URL";
	public static final String ARGS_CONTENT = "com.allevan.android.goevent.extra.CONTENT";
	public static final String ARGS_METRIC_VIEW = "com.allevan.android.goevent.extra.METRIC_VIEW";
	public static final String ARGS_INJECTED_CSS = "com.allevan.android.goevent.extra.INJECTED_CSS";
	public static final String ARGS_FORCE_OWN_CLIENT = "com.allevan.android.goevent.extra.FORCE_OWN_CLIENT";
	public static final String ARGS_FIRST_LOAD_IN_WEBVIEW = "com.allevan.android.goevent.extra.ARGS_FIRST_LOAD_IN_WEBVIEW";
	/**
	 * Set in onCreateView; loadUrl and clearHistory use it, so they need the view to exist, while
	 * the other methods look the WebView up again through getView().
	 */
	private WebView webView;
	/**
	 * While true, WebContentViewClient keeps navigations inside the WebView; it is reset to false
	 * after the first finished page.
	 */
	private Boolean firstLoadInWebView = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = null;
		if (container == null)
			return null;

		rootView = inflate(inflater, R.layout.go_web_view_fragment, container);

		webView = rootView.findViewById(R.id.web_view);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		configureWebViewSettings(webView.getSettings());

		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// Kept hidden behind the loading state until a client's onPageFinished shows it.
		webView.setVisibility(View.INVISIBLE);
		webView.setBackgroundColor(GOColorManager.from(getContext()).getColor("application_general_background"));
		// optional
		WebChromeClient webChromeClient = getWebChromeClient();
		if (webChromeClient != null) {
			webView.setWebChromeClient(webChromeClient);
		}

		final StatefulView statefulView = rootView.findViewById(R.id.stateful_view);
		statefulView.setLoadingText(GOTextManager.from(getContext()).getString(110));
		// loading state
		statefulView.setState(StatefulView.STATE_LOADING);

		String url = getWebUrl();
		if (url != null) {
			statefulView.setErrorTitle(GOTextManager.from(getActivity().getApplicationContext()).getString(112));
			statefulView.setErrorSubtitle(GOTextManager.from(getActivity().getApplicationContext()).getString(
					50702));

			firstLoadInWebView = getArguments().getBoolean(ARGS_FIRST_LOAD_IN_WEBVIEW, false);

			// Offline, the error shows at once and no client is set, so no page callbacks follow.
			if (GCNetworkUtils.isNetworkAvailable(getContext())) {
				webView.setWebViewClient(getWebContentViewClient());
				webView.loadUrl(url);
			} else {
				// error state
				statefulView.setState(StatefulView.STATE_ERROR);
			}
		} else {

			String content = getWebContent();
			if (!TextUtils.isEmpty(content)) {
				// The content branch never sets firstLoadInWebView, so with this flag every link
				// in the prepared HTML opens outside the WebView.
				if (getArguments().getBoolean(ARGS_FORCE_OWN_CLIENT, false)) {
					webView.setWebViewClient(getWebContentViewClient());
				} else {
					// Created directly, so overriding getWebLocalContentViewClient does not change
					// this branch.
					webView.setWebViewClient(new LocalContentViewClient());
				}

				GCHtmlUtils.startPreparingWebContent(getContext(), content, this, getArguments().getString(ARGS_INJECTED_CSS, ""));
			} else {
				// Reached when there is neither a URL nor non-empty content, including when the
				// fragment has no arguments.
				statefulView.setEmptyTitle(GOTextManager.from(getContext()).getString(50700));
				statefulView.setEmptyImageResource("design_general_empty");
				// empty state
				statefulView.setState(StatefulView.STATE_EMPTY);
			}
		}

		return rootView;
	}

	protected String getWebUrl() {
		return getArguments() == null ? null : getArguments().getString(ARGS_URL);
	}

	protected String getWebContent() {
		return getArguments() == null ? null : getArguments().getString(ARGS_CONTENT);
	}

	@Override
	public String getMetricsViewName() {
		// With arguments present but no metric key this returns null, not the fallback name.
		return getArguments() == null ? "NO_ANALYTICS" : getArguments().getString(ARGS_METRIC_VIEW);
	}

	protected WebViewClient getWebContentViewClient() {
		return new WebContentViewClient();
	}

	protected WebViewClient getWebLocalContentViewClient() {
		return new LocalContentViewClient();
	}

	protected WebChromeClient getWebChromeClient() {
		return null;
	}

	protected void configureWebViewSettings(WebSettings webSettings) {
		webSettings.setJavaScriptEnabled(true);
	}

	@Override
	public boolean onBackPressed() {
		if (getView() != null) {
			WebView webView = getView().findViewById(R.id.web_view);
			// Consumes the back press while the WebView has history; false leaves it to the
			// caller.
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			}
		}
		return false;
	}

	@Override
	public void onWebContentPrepared(final String htmlContent) {
		View v = getView();
		// The callback may arrive after the view is gone, in which case the HTML is dropped.
		if (v != null) {
			WebView webView = v.findViewById(R.id.web_view);

			// With a null base URL the WebView loads the HTML under about:blank, so relative links
			// in it do not resolve against any site.
			webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
		}
	}

	protected void loadUrl(String url) {
		webView.loadUrl(url);
	}

	protected void clearHistory() {
		webView.clearHistory();
	}

	public class LocalContentViewClient extends GOHtmlContentWebClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			if (getView() != null) {
				// normal state
				((StatefulView) getView().findViewById(R.id.stateful_view)).setState(StatefulView.STATE_CONTENT);
				getView().findViewById(R.id.web_view).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.web_view).requestFocus();
			}
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Only the page itself failing shows the error, not one of its images or scripts.
			if (getView() != null && request.isForMainFrame()) {
				// error state
				((StatefulView) getView().findViewById(R.id.stateful_view)).setState(StatefulView.STATE_ERROR);

				// Hiding the WebView and then detaching this client stops a later onPageFinished
				// from switching the state back to content.
				getView().findViewById(R.id.web_view).setVisibility(View.INVISIBLE);

				((WebView)getView().findViewById(R.id.web_view)).setWebViewClient(null);
			}
		}
	}

	public class WebContentViewClient extends WebViewClient {

		protected WebContentViewClient() {}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true cancels the WebView's own load. With ARGS_FIRST_LOAD_IN_WEBVIEW true,
			// a redirect from the starting URL stays inside; once the first page finishes the flag
			// is false and each later link goes to an external activity.
			if (!firstLoadInWebView) {
				// If no activity can handle the URL the exception is ignored and the link does
				// nothing.
				try {
					// open the link outside of this web view
					startActivity(GOIntentHelper.getUrlIntent(getContext(), url));
				} catch (ActivityNotFoundException e) {
				}
				return true;
			}
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (getView() != null) {
				// normal state
				((StatefulView) getView().findViewById(R.id.stateful_view)).setState(StatefulView.STATE_CONTENT);
				getView().findViewById(R.id.web_view).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.web_view).requestFocus();
				firstLoadInWebView = false;
			}
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Only the page itself failing shows the error, not one of its images or scripts.
			if (getView() != null && request.isForMainFrame()) {
				// error state
				((StatefulView) getView().findViewById(R.id.stateful_view)).setState(StatefulView.STATE_ERROR);

				// Same reason as in LocalContentViewClient: a late onPageFinished must not
				// override the error state.
				getView().findViewById(R.id.web_view).setVisibility(View.INVISIBLE);

				((WebView)getView().findViewById(R.id.web_view)).setWebViewClient(null);
			}
		}
	}

	/**
	 * Keeps links under the fragment's own URL inside the WebView and treats all others like
	 * WebContentViewClient.
	 */
	public class KeepDomainInWebViewContentViewClient extends WebContentViewClient {
		public KeepDomainInWebViewContentViewClient() {
			super();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Prefix match: if getWebUrl() ends in /a/, then the same address plus page loads
			// inside, while a URL on another host, or null, goes to the parent rule.
			if (url == null || !url.startsWith(getWebUrl())) {
				return super.shouldOverrideUrlLoading(view, url);
			}
			return false;
		}
	}
}
