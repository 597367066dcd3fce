package com.allevan.android.goevent.modules.ads;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * An ad shown full screen at start: its picture and the page a tap opens. Stand-in for the ad service's ads: no ad
 * service serves this app, so GOPubManager makes none and an ad has neither.
 */
public class Pub {

    /**
     * Always null, so callers get no picture whatever the context or language.
     */
    public Bitmap getBitmap(Context context, int language) {
        return null;
    }

    /**
     * Always null: a tap has no page to open.
     */
    public String getClickUrl() {
        return null;
    }
}
