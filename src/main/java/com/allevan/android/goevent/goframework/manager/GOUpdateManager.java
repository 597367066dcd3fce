package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.allevan.android.goevent.goframework.ota.GOUpdateService;

/**
 * Starts the over-the-air content update (GOUpdateService) and logs its outcome; the data
 * versions it reads are those the update service keeps in the preferences.
 */
public class GOUpdateManager {

    private static final String tag = "GOUpdateManager";

    private final Context context;

    private GOUpdateManager(Context context) {
        this.context = context;
    }

    public static GOUpdateManager from(Context context) {
        // The context is kept as given, and the service is started from it.
        return new GOUpdateManager(context);
    }

    /**
     * Starts an update run: schedule, then images.
     */
    public void start() {
        // If the service is already running, Android delivers a new start command to it rather
        // than starting a second one.
        context.startService(new Intent(context, GOUpdateService.class));
    }

    /**
     * The update run stopped on a failure.
     */
    public void error() {
        Log.e(tag, "Content update failed");
    }

    /**
     * The update run is over.
     */
    public void finish() {
        // The versions are read at finish, so they are the ones the update service last saved.
        Log.i(tag, "Content update done: database " + getCurrentDatabaseVersion() + ", images " + getCurrentImagesVersion());
    }

    public int getCurrentDatabaseVersion() {
        // Read from the update service on each call, not cached here.
        return GOUpdateService.getCurrentDatabaseVersion(context);
    }

    public int getCurrentImagesVersion() {
        return GOUpdateService.getCurrentImagesVersion(context);
    }
}
