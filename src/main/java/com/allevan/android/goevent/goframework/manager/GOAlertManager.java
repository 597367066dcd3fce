package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.allevan.android.goevent.goframework.util.GOUtils;

/**
 * The user's settings for show alerts (reminders before favourite shows), kept in the app's preferences: whether
 * alerts are on (GOUtils.getNotification()) and how many minutes before a show they come (GOUtils.getAlertTimeKey()).
 */
public class GOAlertManager {

    /** Minutes before a show when nothing is set. */
    private static final int DEFAULT_ALERT_TIME_BEFORE = 15;

    private final SharedPreferences prefs;

    private GOAlertManager(Context context) {
        prefs = context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Not a singleton: each call makes a new manager over the same preferences.
     */
    public static GOAlertManager from(Context context) {
        return new GOAlertManager(context);
    }

    public boolean areAlertsEnabled() {
        // Alerts are off until the user turns them on.
        return prefs.getBoolean(GOUtils.getNotification(), false);
    }

    /** Minutes before a show; 0 alerts at its start. */
    public int getAlertTimeBefore() {
        return prefs.getInt(GOUtils.getAlertTimeKey(), DEFAULT_ALERT_TIME_BEFORE);
    }
}
