package com.allevan.android.goevent.goframework.manager;

import android.content.Context;

import com.allevan.android.goevent.goframework.util.GOUtils;

/**
 * Notifications (push and beacon): a notification the user opened, or that was received, is marked as processed
 * in the notifications preferences (GOUtils.NOTIFICATION_PREFS, by its id) and reported to the metrics.
 */
public class GONotificationManager {

    private final Context context;

    private GONotificationManager(Context context) {
        this.context = context;
    }

    public static GONotificationManager from(Context context) {
        return new GONotificationManager(context.getApplicationContext());
    }

    /** fromUser: the user opened it, rather than it being received. */
    public void processNotification(String notificationId, boolean fromUser) {
        // apply() writes to disk in the background, but readers of these preferences see the flag
        // at once. Processing the same id again leaves it true and sends another event.
        context.getSharedPreferences(GOUtils.NOTIFICATION_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(notificationId, true).apply();
        // The notification id is the event label. No value is sent.
        GOMetricsManager.from(context).sendEvent("notification", fromUser ? "open" : "receive", notificationId, null);
    }
}
