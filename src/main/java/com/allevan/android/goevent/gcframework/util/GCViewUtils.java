package com.allevan.android.goevent.gcframework.util;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * View helpers.
 */
public class GCViewUtils {

    /**
     * Only static helpers, so there are no instances.
     */
    private GCViewUtils() {
    }

    /**
     * Sets the view's background; null removes it.
     */
    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
