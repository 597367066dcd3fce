/*
 * Styles an EditText with a transparent rectangle outlined in a theme color, and sets its text and
 * hint colors from the same color manager.
 */
package com.allevan.android.goevent.goframework.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.EditText;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.util.GCViewUtils;
import com.allevan.android.goevent.goframework.manager.GOColorManager;

public class GOViewUtils {

    /**
     * A null EditText is left alone; colors are looked up by name through GOColorManager for the
     * view's own context.
     */
    public static final void dressEditText(EditText editText) {
        if(editText != null) {
            GCViewUtils.setBackground(editText, createStrokedDrawable(editText.getContext(), GOColorManager.from(editText.getContext()).getColor("button_background_disabled")));
            editText.setTextColor(GOColorManager.from(editText.getContext()).getColor("holo_theme"));
            editText.setHintTextColor(GOColorManager.from(editText.getContext()).getColor("text_hint"));
        }
    }

    private static Drawable createStrokedDrawable(Context context, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.TRANSPARENT);
        drawable.setShape(GradientDrawable.RECTANGLE);
        // Stroke width is the edit_text_size dimension in pixels, and the transparent fill means
        // only the outline shows.
        drawable.setStroke(context.getResources().getDimensionPixelSize(R.dimen.edit_text_size), strokeColor);
        return drawable;    }
}
