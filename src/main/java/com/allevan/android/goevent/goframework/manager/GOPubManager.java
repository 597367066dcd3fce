package com.allevan.android.goevent.goframework.manager;

import android.content.Context;

import com.allevan.android.goevent.modules.ads.Pub;

/**
 * The ads shown at start. No ad service serves this app (and the start sequence skips the ad step), so there is no
 * ad to show.
 */
public class GOPubManager {

    /** How long an ad stays on screen, in ms. */
    private static final long DISPLAY_TIME = 3000;

    private final Context context;

    private GOPubManager(Context context) {
        this.context = context;
    }

    public static GOPubManager from(Context context) {
        // The application context, so the manager holds no activity.
        return new GOPubManager(context.getApplicationContext());
    }

    /** The ad to show in the language; null when there is none. */
    public Pub getPub(int language) {
        return null;
    }

    public void onDisplayPub(Pub pub, int language) {
        // pub must not be null. Its click URL is the event label.
        GOMetricsManager.from(context).sendEvent("pub", "display", pub.getClickUrl(), null);
    }

    public String getClickUrl(Pub pub, int language) {
        return pub.getClickUrl();
    }

    /**
     * In ms: 3000 is three seconds.
     */
    public long getDisplayTime() {
        return DISPLAY_TIME;
    }
}
