/*
 * Paints the activity's window background in the colour named application_general_background,
 * which shows behind the screen's views.
 */
package com.allevan.android.goevent.goframework;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;

import com.allevan.android.goevent.goframework.manager.GOColorManager;

/**
 * The app's background behind a screen's content.
 */
public class GOBackground {

    public static void setBackground(Activity activity) {
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(GOColorManager.from(activity).getColor("application_general_background")));
    }
}
