/*
 * Checks which third-party packages are installed and builds an intent that either launches the
 * DEEZER package or opens a store page, reporting to GOMetricsManager which path was taken. The
 * package names listed in TWITTER_APPS form a fixed, read-only list built once when the class
 * loads.
 */
package com.allevan.android.goevent.goframework.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GOApps {

    public static final String TWITTER = "com.twitter.android";
    public static final String TWIDROID = "com.twidroid";
    public static final String TWEET_CASTER = "com.handmark.tweetcaster";
    public static final String TWEET_DECK = "com.thedeck.android.app";
    public static final String PLUME = "com.levelup.touiteur";
    public static final String PLUME_PREMIUM = "com.levelup.touiteurpremium";
    public static final String SEESMIC = "com.seesmic";
    public static final String FACEBOOK = "com.facebook.katana";
    public static final String SPOTIFY = "com.spotify.music";
    public static final String DEEZER = "deezer.android.app";
    public static final String RDIO = "com.rdio.android.ui";
    public static final String FALCON_PRO = "com.jv.falcon.pro";
    public static final String CARBON = "com.dotsandlines.carbon";
    public static final String TALON = "com.klinker.android.twitter";

    /**
     * Static initialisation runs getTwitterApps once. Callers get an unmodifiable list, so add()
     * or remove() throws UnsupportedOperationException.
     */
    public static final List<String> TWITTER_APPS = getTwitterApps();

    private static List<String> getTwitterApps() {
        final List<String> list = new ArrayList<String>();
        list.add( PLUME );
        list.add( PLUME_PREMIUM );

        list.add( SEESMIC );
        list.add( TWEET_DECK );
        list.add( TWEET_CASTER );
        list.add( TWIDROID );
        list.add( TWITTER );
        list.add( FALCON_PRO );
        list.add( CARBON );
        list.add( TALON );

        return Collections.unmodifiableList( list );
    }

    private GOApps() {
        super();
    }

    public static boolean isAppInstalled( final Context context, final String appId ) {
        final PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            // getApplicationInfo throws NameNotFoundException for a package that is not installed,
            // and this is turned into false instead of propagating.
            installed = pm.getApplicationInfo( appId, 0 ) != null;
        } catch (final PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;

    }

    public static Intent getIntentForDeezerAppOrPlayStore( final Context context, final String lbl ) {
        final Intent intent;
        final String action;
        if (isAppInstalled( context, DEEZER )) {
            // getLaunchIntentForPackage returns null when the installed package has no launcher
            // activity, and that null is what this method then returns.
            intent = context.getPackageManager().getLaunchIntentForPackage( DEEZER );

            action = "/redirect_app/";
        } else {
            final String url = getDeezerPlayUtmUrl( context );
            intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );

            action = "/redirect_store/";
        }
        // Example: with lbl "home" the event action is "/redirect_app/home" or
        // "/redirect_store/home", depending on the branch taken above.
        GOMetricsManager.from( context ).sendEvent( "partner", "deezer", action.concat( lbl ), null );
        return intent;
    }

    public static String getDeezerPlayUtmUrl( final Context context ) {
        final String url = GOTextManager.from( context ).getString( 502315 );
        // Stripping the package prefix leaves "sampleevent", which replaces every "festivalname"
        // in the URL text 502315 from GOTextManager. replaceAll treats its first argument as a
        // regex, but this one has no special characters.
        final String projectName = "com.allevan.android.sampleevent".replace( "com.allevan.android.", "" );
        return url.replaceAll( "festivalname", projectName );
    }
}
