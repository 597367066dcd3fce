/*
 * Starts or stops the colocator only when the user's preference differs from the last state, using
 * one process-wide instance whose running flag remembers that state.
 */
package com.allevan.android.goevent.goframework.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.allevan.android.goevent.goframework.util.GOUtils;

/**
 * The colocator (a tracker of visitors' presence on site): runs unless the user turned it off
 * (GOUtils.getColocatorDisable() in the app's preferences).
 */
public class GOColocatorManager {

    private static final String logTag = GOColocatorManager.class.getSimpleName();

    private static GOColocatorManager instance;

    private final Application application;
    private boolean running;

    private GOColocatorManager(Application application) {
        this.application = application;
    }

    public static GOColocatorManager from(Application application) {
        // The first application passed is kept. Later calls return that instance whatever they
        // pass.
        if (instance == null) {
            instance = new GOColocatorManager(application);
        }
        return instance;
    }

    public void startStopIfNeeded(Activity activity) {
        boolean disabled = application.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).getBoolean(GOUtils.getColocatorDisable(), false);
        // running equals disabled exactly when the state must flip. For example, running false
        // with disabled false starts it, and running true with disabled true stops it. Otherwise
        // nothing happens.
        if (running == disabled) {
            running = !disabled;
            Log.i(logTag, running ? "Colocator started" : "Colocator stopped");
        }
    }
}
