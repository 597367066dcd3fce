package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Usage metrics: events, screen views, social actions, user events and exceptions. They are
 * written to the log under the tag "GOMetrics".
 */
public class GOMetricsManager {

    private static final String tag = "GOMetrics";

    private static GOMetricsManager instance;

    public static GOMetricsManager from(Context context) {
        if (instance == null) {
            instance = new GOMetricsManager();
        }
        return instance;
    }

    public void sendEvent(String category, String action, String label, Long value) {
        // A null value or label is printed as "null".
        Log.i(tag, "event " + category + " " + action + " " + label + " " + value);
    }

    public void sendView(String path) {
        Log.i(tag, "view " + path);
    }

    public void sendSocial(String network, String action, String target) {
        Log.i(tag, "social " + network + " " + action + " " + target);
    }

    /**
     * @param data event_service, event_type and event_identifier.
     */
    public void sendUserEvent(String name, Bundle data) {
        // data must not be null. A key it lacks is printed as "null".
        Log.i(tag, "user event " + name + " " + data.getString("event_service") + " "
                + data.getString("event_type") + " " + data.getString("event_identifier"));
    }

    public void sendException(String message, boolean fatal) {
        Log.e(tag, (fatal ? "fatal exception " : "exception ") + message);
    }

    /**
     * Reports the exceptions the current thread does not catch as fatal, then hands them to the
     * thread's previous handler.
     */
    public void setDefaultUncaughtExceptionHandlerToCurrentThread() {
        final Thread thread = Thread.currentThread();
        final Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
        // Already wrapped. A second wrap would report each crash twice.
        if (previous instanceof MetricsExceptionHandler) {
            return;
        }
        // For a live thread with no handler set, getUncaughtExceptionHandler gives its thread
        // group, so previous is not null. The group still hands the exception on to the default
        // handler.
        thread.setUncaughtExceptionHandler(new MetricsExceptionHandler(previous));
    }

    /**
     * The URL as one path segment of a metrics view: without its scheme, URL-encoded.
     */
    public static String encodeUrlTheMetricsWay(String url) {
        final String withoutScheme = url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "");
        try {
            return URLEncoder.encode(withoutScheme, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not reached.
            return withoutScheme;
        }
    }

    /**
     * The share type of a share action: "share_track" gives "track".
     */
    public static String userMetricsShareTypeForAction(String action) {
        // Only a leading "share_" is removed. "like" comes back as "like".
        return action.startsWith("share_") ? action.substring("share_".length()) : action;
    }

    /**
     * Inner (not static), so it reports through the manager that installed it.
     */
    private class MetricsExceptionHandler implements Thread.UncaughtExceptionHandler {

        private final Thread.UncaughtExceptionHandler previous;

        MetricsExceptionHandler(Thread.UncaughtExceptionHandler previous) {
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            // Reported before the previous handler runs, because that handler may end the process.
            sendException(thread.getName() + ": " + Log.getStackTraceString(throwable), true);
            previous.uncaughtException(thread, throwable);
        }
    }
}
