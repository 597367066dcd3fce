package com.allevan.android.goevent.goframework.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.goframework.web.WebContentFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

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
		return new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
	}

	/**
	 * The screen showing the URL inside the app (a WebContentFragment); encoded: the URL is URL-encoded, as in a
	 * feature slug "url/<encoded url>".
	 */
	public static FeatureHelper.FragmentIntent getUrlFragmentIntent( Context context, String url, boolean encoded )
	{
		if ( encoded )
		{
			try
			{
				url = URLDecoder.decode( url, "UTF-8" );
			}
			catch ( UnsupportedEncodingException e )
			{
				throw new IllegalStateException( e );
			}
		}
		FeatureHelper.FragmentIntent fragmentIntent = new FeatureHelper.FragmentIntent( );
		fragmentIntent.clzz = WebContentFragment.class;
		fragmentIntent.args = new Bundle( );
		fragmentIntent.args.putString( WebContentFragment.ARGS_URL, url );
		return fragmentIntent;
	}
}
