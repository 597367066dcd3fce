package com.allevan.android.goevent.gcframework.util;

import android.content.Context;

public class GCDecorViewHack {

    /** Height in pixels of the system status bar, for views added straight to the decor view; 0 when unknown. */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
