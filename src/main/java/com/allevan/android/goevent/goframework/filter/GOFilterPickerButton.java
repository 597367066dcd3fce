/*
 * Builds a filter button entirely in code: an equal-weight layout slot, centered bold single-line
 * text ending in an ellipsis, and colours looked up by name through GOColorManager. The
 * constructor applies BACKGROUND mode, and setPressedMode can restyle the button later from the
 * stored names.
 */
package com.allevan.android.goevent.goframework.filter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.util.GCViewUtils;
import com.allevan.android.goevent.goframework.manager.GOColorManager;

/**
 * The button that opens a filter picker, showing what is picked. It takes an equal share of a
 * horizontal bar. Pressed, its background changes (BACKGROUND), or, where it stands alone in the menu
 * bar, its text (TEXT).
 */
public class GOFilterPickerButton extends TextView {

    public enum PressedMode {
        TEXT, BACKGROUND
    }

    /**
     * Colour names, not colours; they are resolved each time setPressedMode runs.
     */
    private final String textColorName;
    private final String backgroundColorName;
    private final String backgroundPressedColorName;

    public GOFilterPickerButton(Context context, String textColorName, String backgroundColorName, String backgroundPressedColorName) {
        super(context);
        this.textColorName = textColorName;
        this.backgroundColorName = backgroundColorName;
        this.backgroundPressedColorName = backgroundPressedColorName;
        // A width of 0 with weight 1 splits the bar's width evenly among the buttons sharing it.
        setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        setGravity(Gravity.CENTER);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
        setTypeface(Typeface.DEFAULT_BOLD);
        int padding = getResources().getDimensionPixelSize(R.dimen.cell_padding);
        // Horizontal padding only, since the height already fills the parent.
        setPadding(padding, 0, padding, 0);
        setClickable(true);
        setPressedMode(PressedMode.BACKGROUND);
    }

    public void setPressedMode(PressedMode mode) {
        GOColorManager colors = GOColorManager.from(getContext());
        if (mode == PressedMode.TEXT) {
            // With no background, the pressed colour of the text is the only pressed feedback.
            GCViewUtils.setBackground(this, null);
            setTextColor(colors.getColorStateListWithPressedColor(textColorName));
        } else {
            GCViewUtils.setBackground(this, colors.getStateListColorDrawable(backgroundColorName, backgroundPressedColorName));
            // In this mode the text colour stays fixed and the drawable shows the press.
            setTextColor(colors.getColor(textColorName));
        }
    }
}
