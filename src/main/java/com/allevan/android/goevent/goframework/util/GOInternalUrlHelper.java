package com.allevan.android.goevent.goframework.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.gcframework.util.GCToastUtils;
import com.allevan.android.goevent.goframework.GODetailsIntent;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.modules.base.schedule.venue.VenueScheduleListFragment;
import com.allevan.android.goevent.modules.editorial.HtmlFragment;
import com.allevan.android.goevent.modules.googlemap.GOMarker;
import com.allevan.android.goevent.modules.googlemap.GoogleMapFragment;
import com.allevan.android.goevent.modules.videoatlaunch.GOTeaserUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GOInternalUrlHelper {

    public static final String INTERNAL_URL_PREFIX = "internal://";
    public static final Pattern INTERNAL_PATTERN = Pattern.compile( "internal://([^/]+)/(.*)" );
    private static final String logTag = GOInternalUrlHelper.class.getName();

    /**
     * Values of group 1 recognised by isAvailable and getIntent. Any other type is reported
     * unavailable and produces no intent.
     */
    public interface Type {
        String FEATURE = "feature"; // ID of the feature
        String HTML = "html"; // Id of the html
        String ARTIST = "artist";
        String EVENT = "event";
        String VENUE = "venue";
        String GOOGLE_MAP = "googlemap";
        String SIMPLE_GOOGLE_MAP = "simplegooglemap";
        String MARKET = "market";
        String RATE_APP = "rateapp";
        String SHARE_APP = "shareapp";
        String TEASER = "teaser";
        String MAPS = "maps";
    }

    public static boolean isAvailable( final Context context, final String url ) {
        boolean isAvailable = false;

        try {
            if (url.startsWith( INTERNAL_URL_PREFIX )) {
                final Matcher matcher = INTERNAL_PATTERN.matcher( url );

                // The loop stops at the first available match. A one-line URL has only one match,
                // so this is a single pass.
                while (matcher.find() && !isAvailable) {
                    final String type = matcher.group( 1 );
                    if (Type.ARTIST.equals( type )) {
                        // The id is parsed to an int before formatting, so a non-numeric id throws
                        // NumberFormatException, which is caught below and leaves the result
                        // false. Otherwise the link is available only if a row with that id
                        // exists.
                        final String sqlQuery = String.format( Locale.US,
                            "SELECT Artists._id FROM Artists WHERE Artists._id = %1$d  ",
                            Integer.parseInt( matcher.group( 2 ) ) );
                        isAvailable = hasRows( context, sqlQuery );
                        break;
                    } else if (Type.EVENT.equals( type )) {
                        final String sqlQuery = String.format( Locale.US,
                            "SELECT Events._id FROM Events WHERE Events._id = %1$d  ",
                            Integer.parseInt( matcher.group( 2 ) ) );
                        isAvailable = hasRows( context, sqlQuery );
                        break;
                    } else if (Type.VENUE.equals( type )) {
                        final String sqlQuery = String.format( Locale.US,
                            "SELECT Venues._id FROM Venues WHERE Venues._id = %1$d  ",
                            Integer.parseInt( matcher.group( 2 ) ) );
                        isAvailable = hasRows( context, sqlQuery );
                        break;
                    } else if (Type.HTML.equals( type )) {
                        // The HTML link counts as available only when the text manager returns a
                        // non-empty string for the id.
                        isAvailable = !TextUtils.isEmpty( GOTextManager.from( context ).getString(
                            Integer.parseInt( matcher.group( 2 ) ),
                            5,
                            context
                        ) );
                        break;
                    } else if (Type.FEATURE.equals( type )) {
                        final String featureName = matcher.group( 2 );
                        // Features bundled with this app
                        final String[] features = TextUtils.split(
                            "discover,shows,artists,url/http%3A%2F%2Flinks.example%2FGCxNdM,url/http%3A%2F%2Flinks.example%2FGCxNmG,network,maps,radio,maps,quizaudio,infos",
                            "," );
                        for (final String feature : features) {
                            if (feature.equals( featureName )) {
                                isAvailable = true;
                            }
                        }
                    } else if (Type.GOOGLE_MAP.equals( type )
                               || Type.SIMPLE_GOOGLE_MAP.equals( type )
                               || Type.MARKET.equals( type )
                               || Type.RATE_APP.equals( type )
                               || Type.SHARE_APP.equals( type )
                               || Type.TEASER.equals( type )
                               || Type.MAPS.equals( type )) {
                        // These types need no lookup and are reported available whatever their
                        // value part is.
                        isAvailable = true;
                    }
                }
            }
        } catch (final Exception e) {
            // Any exception, including the one from a null url, leaves isAvailable at the value it
            // had, which is false unless it was set before the failure.
            Log.e( logTag, "Error while checking the url ", e );
        }

        return isAvailable;
    }

    /**
     * moveToFirst returns true only when the query produced at least one row. The cursor is closed
     * here, and a null cursor counts as no rows.
     */
    private static boolean hasRows( final Context context, final String query ) {
        boolean hasRows = false;
        final Cursor cursor = GCSQLiteUtils.rawQuery( GOSQLiteProvider.getInstance( context ).getDatabase(), query );
        if (cursor != null) {
            hasRows = cursor.moveToFirst();
            cursor.close();
        }
        return hasRows;
    }

    public static Bundle getBundleForCustomMap( final String type, final String group ) {
        Bundle bundle = null;
        if (Type.SIMPLE_GOOGLE_MAP.equals( type )) {
            // Splits on a literal dollar sign: "48.85$2.35$img/pin.png" yields latitude 48.85,
            // longitude 2.35, icon path "img/pin.png" and no background icon. Any other part count
            // gives a null bundle, and a non-numeric coordinate throws NumberFormatException to
            // the caller.
            final String[] subGroups = group.split( "\\$" );
            if (subGroups.length == 3 || subGroups.length == 4) {
                final double latitude = Double.parseDouble( subGroups[0] );
                final double longitude = Double.parseDouble( subGroups[1] );
                // path or absolute url
                final String iconUrl = Uri.parse( subGroups[2] ).getPath();
                final String backgroundIconUrl = subGroups.length == 4 ? Uri.parse( subGroups[3] ).getPath() : null;

                bundle = new Bundle();
                bundle.putSerializable( "com.allevan.android.goevent.fragment.ARGS_VENUE_INFOS",
                    new GOMarker.VenueInfos( latitude, longitude, null, iconUrl, backgroundIconUrl, null ) );
            }
        }
        // Null for any type other than SIMPLE_GOOGLE_MAP, or when the group does not have three or
        // four parts.
        return bundle;
    }

    public static Intent getIntent( final Context context, final String url ) {
        Intent intent = null;
        try {
            if (url.startsWith( INTERNAL_URL_PREFIX )) {
                final Matcher matcher = INTERNAL_PATTERN.matcher( url );
                while (matcher.find()) {
                    final String type = matcher.group( 1 );
                    if (Type.FEATURE.equals( type )) {
                        final String featureId = matcher.group( 2 );
                        final FeatureHelper.FragmentIntent fragmentIntent = FeatureHelper.getFragmentIntentForFeature(
                            context, featureId );
                        // A feature backed by a fragment opens in a modal fragment activity;
                        // otherwise FeatureHelper supplies its own intent for the id.
                        intent = fragmentIntent != null
                                 ? FeatureHelper.createModalFragmentActivity( context, fragmentIntent.clzz,
                            fragmentIntent.args )
                                 : FeatureHelper.getIntentForFeature( context, featureId );
                    } else if (Type.ARTIST.equals( type )) {
                        intent = GODetailsIntent.createIntent( context,
                            GOUtils.BaseType.ARTIST,
                            Integer.parseInt( matcher.group( 2 ) ) );
                    } else if (Type.EVENT.equals( type )) {
                        intent = GODetailsIntent.createIntent( context,
                            GOUtils.BaseType.EVENT,
                            Integer.parseInt( matcher.group( 2 ) ) );
                    } else if (Type.VENUE.equals( type )) {
                        final Bundle args = new Bundle();
                        // The venue id is passed as fragment arguments together with
                        // VenueScheduleListFragment, not as intent extras.
                        args.putInt( "com.allevan.android.goevent.extra.VENUE_ID",
                            Integer.parseInt( matcher.group( 2 ) ) );
                        args.putBoolean( "com.allevan.android.goevent.extra.HAS_DATA", true );
                        intent = FeatureHelper.createModalFragmentActivity( context, VenueScheduleListFragment.class,
                            args );
                    } else if (Type.HTML.equals( type )) {
                        final int contentId = Integer.parseInt( matcher.group( 2 ) );
                        final Bundle fragmentBundle = new Bundle();
                        fragmentBundle.putInt( "com.allevan.android.goevent.extra.ID", contentId );
                        // The text is fetched here and carried in the bundle together with its id,
                        // so HtmlFragment receives the content ready-made.
                        fragmentBundle.putString( "com.allevan.android.goevent.extra.CONTENT",
                            GOTextManager.from( context ).getString(
                                contentId,
                                4,
                                context
                            ) );
                        intent = FeatureHelper.createModalFragmentActivity( context, HtmlFragment.class, fragmentBundle );
                    } else if (Type.SIMPLE_GOOGLE_MAP.equals( type )) {
                        // A malformed coordinate group makes getBundleForCustomMap throw before
                        // the activity intent is built, so the catch below leaves the intent
                        // unset.
                        intent = FeatureHelper.createModalFragmentActivity( context, GoogleMapFragment.class,
                            getBundleForCustomMap( type, matcher.group( 2 ) ) );
                    } else if (Type.GOOGLE_MAP.equals( type )) {
                        // GOOGLE_MAP and MAPS are handled the same way: the value is handed to
                        // FeatureHelper to pick the fragment class and its arguments.
                        final FeatureHelper.FragmentIntent fragmentIntent = FeatureHelper.getIntentForMapParameters(
                            context, matcher.group( 2 ) );
                        intent = FeatureHelper.createModalFragmentActivity( context, fragmentIntent.clzz,
                            fragmentIntent.args );
                    } else if (Type.MARKET.equals( type )) {
                        // The value after the type is appended to the market scheme unchanged.
                        intent = new Intent( Intent.ACTION_VIEW, Uri.parse( "market://" + matcher.group( 2 ) ) );
                    } else if (Type.RATE_APP.equals( type )) {
                        // The social event is sent before the store intent is built, so it is
                        // recorded even if no app can open that intent later.
                        GOMetricsManager.from( context ).sendSocial( "apps_platforms", "recommend_app", "googleplay" );

                        final String rateAppUri = GOAppInfo.getApplicationMarketAppUrl( context );
                        intent = new Intent( Intent.ACTION_VIEW, Uri.parse( rateAppUri ) );
                    } else if (Type.SHARE_APP.equals( type )) {
                        GOMetricsManager.from( context ).sendSocial( "email", "share_app", null );

                        // Sharing is reported twice: once as a social metric, and once as a user
                        // event with service "mail", the mapped share type and no identifier.
                        final Bundle feedData = new Bundle();
                        feedData.putString( "event_service", "mail" );
                        feedData.putString( "event_type",
                            GOMetricsManager.userMetricsShareTypeForAction( "share_app" ) );
                        feedData.putString( "event_identifier", null );
                        GOMetricsManager.from( context ).sendUserEvent( "share", feedData );

                        final GOTextManager tm = GOTextManager.from( context );

                        final String shareAppUrl = GOAppInfo.getApplicationUrl( context );
                        final String emailSubject = tm.getString( 1 );
                        // Text 5 is used as a format string that takes the subject (text 1) and
                        // the app URL, in that order.
                        final String emailContent = String.format( Locale.US, tm.getString( 5 ), emailSubject,
                            shareAppUrl );

                        final Intent emailIntent = new Intent( Intent.ACTION_SEND );
                        emailIntent.setType( "text/plain" );
                        emailIntent.putExtra( Intent.EXTRA_SUBJECT, emailSubject );
                        emailIntent.putExtra( Intent.EXTRA_TEXT, emailContent );

                        try {
                            // The chooser is started here instead of being returned, so intent
                            // stays null for this type and callers have nothing further to launch.
                            // If no app can handle the chooser, a toast is shown instead.
                            context.startActivity( Intent.createChooser( emailIntent,
                                    tm.getString( 114 ) )
                            );
                        } catch (final ActivityNotFoundException e) {
                            GCToastUtils.showShortToast( context,
                                tm.getString( 51602 ),
                                "ERROR_DEFAULT" );
                        }
                    } else if (Type.TEASER.equals( type )) {
                        intent = GOTeaserUtils.getTeaserIntent( context );
                    } else if (Type.MAPS.equals( type )) {
                        final FeatureHelper.FragmentIntent fragmentIntent = FeatureHelper.getIntentForMapParameters(
                            context, matcher.group( 2 ) );
                        intent = FeatureHelper.createModalFragmentActivity( context, fragmentIntent.clzz,
                            fragmentIntent.args );
                    }
                }
            }
        } catch (final Exception e) {
            // Errors are logged and swallowed, and the method returns whatever intent was set
            // before the failure, which is null for a one-line URL.
            Log.e( logTag, "Error while getting the intent ", e );
        }

        return intent;
    }
}
