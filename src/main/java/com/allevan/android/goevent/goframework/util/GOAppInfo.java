/*
 * Reads app metadata from the PackageManager and build constants, builds share and store URLs,
 * caches a location-permission check, and assembles a data-version string from GOUpdateManager and
 * shared preferences for diagnostics. Every method is static. The only shared state is the cached
 * permission result, which is filled on the first call with a non-null context and kept for the
 * life of the process.
 */
package com.allevan.android.goevent.goframework.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.allevan.android.goevent.goframework.manager.GOUpdateManager;

/**
 * Class for getting App information
 */
public class GOAppInfo {

    /**
     * Integer.MIN_VALUE marks "not yet checked". Afterwards it holds PERMISSION_GRANTED or -1, so
     * a permission granted later at runtime is not seen until the process restarts.
     */
    private static int locationPermissionState = Integer.MIN_VALUE;

    private GOAppInfo() {
        super();
    }

    public static int getApplicationVersionCode( final Context context, final int defaultValue ) {
        int versionCode = defaultValue;
        // Any failure, including a missing package, falls back to defaultValue rather than
        // throwing.
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );
            versionCode = packageInfo.versionCode;
        } catch (Exception ignored) {
            versionCode = defaultValue;
        }
        return versionCode;
    }

    public static String getProjectVersionName( final Context context ) {
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );
            return packageInfo.versionName;
        } catch (Exception ignored) {
            // Null tells the caller the version name could not be read.
            return null;
        }
    }

    public static String getProductVersionName() {
        return Build.GOEVENT_VERSION;
    }

    public static String getApplicationUrl( final Context context ) {
        return getApplicationUrl( context, false );
    }

    /**
     * The context is not used. With appendBlankForAds true, a single trailing space is appended to
     * the fixed URL.
     */
    public static String getApplicationUrl( final Context context, final boolean appendBlankForAds ) {
        return "http://links.example/app/event-2016" + (appendBlankForAds ? " " : "");
    }

    public static String getApplicationMarketAppUrl( final Context context ) {
        // Built from the running package name, so it points at this app's own store listing.
        return "market://details?id=" + context.getPackageName();
    }

    public static boolean hasPermissionToLocation( final Context context ) {
        if (context != null) {
            if (locationPermissionState == Integer.MIN_VALUE) {
                final PackageManager pm = context.getPackageManager();
                final int hasPerm = pm.checkPermission( android.Manifest.permission.ACCESS_FINE_LOCATION,
                    context.getPackageName() );
                if (hasPerm == PackageManager.PERMISSION_GRANTED) {
                    locationPermissionState = hasPerm;
                } else {
                    locationPermissionState = -1;
                }
            }
            return locationPermissionState == PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }

    public static String getDataVersion( final Context context ) {
        final StringBuilder dataVersion = new StringBuilder();

        dataVersion.append( "S:" );
        // Example with database version 12, images version 3 and stored map value 7: "S:12 - I:3 -
        // M:7<br />". A missing map key prints -1.
        dataVersion.append( GOUpdateManager.from( context ).getCurrentDatabaseVersion() );

        dataVersion.append( " - " );
        dataVersion.append( "I:" );
        dataVersion.append( GOUpdateManager.from( context ).getCurrentImagesVersion() );

        dataVersion.append( " - " );
        dataVersion.append( "M:" );
        dataVersion.append(
            context.getSharedPreferences( "goevent", Context.MODE_PRIVATE ).getInt(
                GOUtils.getMapLocalKey(), -1 ) );

        if (!TextUtils.isEmpty( "" )) {
            dataVersion.append( "<br />" );
            dataVersion.append( "P:" );
            dataVersion.append(
                context.getSharedPreferences( "goevent", Context.MODE_PRIVATE ).getString(
                    GOUtils.getPubKey(), "-" ) );
        }

        dataVersion.append( "<br />" );

        return dataVersion.toString();
    }
}
