package com.allevan.android.goevent.goframework.util;

import java.util.Locale;

/**
 * Build-time settings.
 */
public class Build {

    public static final boolean INFO_LOGS_ENABLED = false;
    public static final boolean ERROR_LOGS_ENABLED = true;

    public static final String GOEVENT_VERSION = "6.19.4";
    public static final String COMPILE_GOEVENT_VERSION = "6.19.4";

    public static final boolean WARNING_LOGS_ENABLED = false;

    /**
     * true if the server-side is ran in production mode, false otherwise
     */
    public static boolean isServerProductionMode() {
        return true;
    }

    /**
     * true if the project is ran in release mode
     */
    public static boolean isProjectReleaseMode() {
        return true;
    }

    public static final boolean IS_DEBUG_MODE = false;

    /**
     * Database file names; both templates are filled with integers, so use them only with a
     * US-style format call.
     */
    public static final String ORIGIN_DATABASE = "schedule_%d.sqlite";
    public static final String TEMP_DATABASE_TEMPLATE = "goevent_%d_%d.db.tmp";

    private Build() {
        super();
    }

    /**
     * Name of the local event database for one language and data version, e.g. languageCode 1 and
     * otaVersion 12 give "goevent_1_12.db".
     */
    public static final String getDatabaseName( final int languageCode, final int otaVersion ) {
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return String.format( Locale.US, "goevent_%d_%d.db", languageCode, otaVersion );
    }
}
