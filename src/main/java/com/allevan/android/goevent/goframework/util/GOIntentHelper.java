package com.allevan.android.goevent.goframework.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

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
}
