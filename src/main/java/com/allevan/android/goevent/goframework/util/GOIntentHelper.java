package com.allevan.android.goevent.goframework.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.goframework.web.WebContentFragment;


/**
 * Intents for web links.
 */
public class GOIntentHelper
{
	/**
	 * Opens the URL outside the app (browser or the app that handles it).
	 */
	public static Intent getUrlIntent( Context context, String url )
	{
		// The context is not used; Uri.parse takes the string as it is.
		return new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
	}

	/**
	 * The web screen for a URL given URL-encoded (as in "url/<encoded url>" feature slugs); with
	 * firstLoadInWebView the page itself opens in the app, and its links outside.
	 */
	public static FeatureHelper.FragmentIntent getUrlFragmentIntent( Context context, String encodedUrl, boolean firstLoadInWebView )
	{
		Bundle args = new Bundle( );
		// The URL is decoded here once. An already decoded URL would have any %xx it holds decoded
		// a second time.
		args.putString( WebContentFragment.ARGS_URL, Uri.decode( encodedUrl ) );
		args.putBoolean( WebContentFragment.ARGS_FIRST_LOAD_IN_WEBVIEW, firstLoadInWebView );
		FeatureHelper.FragmentIntent fragmentIntent = new FeatureHelper.FragmentIntent( );
		// The caller opens this fragment class with these args.
		fragmentIntent.clzz = WebContentFragment.class;
		fragmentIntent.args = args;
		return fragmentIntent;
	}
}
