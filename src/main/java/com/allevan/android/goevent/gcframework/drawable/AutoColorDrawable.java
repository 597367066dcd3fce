/*
 * Tints a design bitmap through a colour filter chosen from the drawable state: pressedColor while
 * pressed, normalColor otherwise. A null colour removes the filter.
 */
package com.allevan.android.goevent.gcframework.drawable;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;

import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;

/**
 * A design image (GOImageManager) tinted with theme colours (GOColorManager): one colour when pressed, another
 * otherwise. With only the image, it keeps its own colours and is tinted "autocolor_pressed" when pressed.
 */
public class AutoColorDrawable extends BitmapDrawable {

    private final Integer pressedColor;
    private final Integer normalColor;

    public AutoColorDrawable(Context context, String designImage) {
        // normalColor is null here, so the image shows untinted until pressed.
        this(context, designImage, GOColorManager.from(context).getColor("autocolor_pressed"), null);
    }

    public AutoColorDrawable(Context context, String designImage, String pressedColorName, String normalColorName) {
        this(context, designImage, GOColorManager.from(context).getColor(pressedColorName), GOColorManager.from(context).getColor(normalColorName));
    }

    protected AutoColorDrawable(Context context, String designImage, Integer pressedColor, Integer normalColor) {
        super(context.getResources(), GOImageManager.from(context).getDesignBitmap(designImage));
        this.pressedColor = pressedColor;
        this.normalColor = normalColor;
        // Sets the normal tint at construction, before any state change arrives.
        applyColor(false);
    }

    @Override
    public boolean isStateful() {
        // Returning true makes views call setState, which is what triggers onStateChange.
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        super.onStateChange(state);
        boolean pressed = false;
        for (int s : state) {
            // Pressed if any entry of the state array equals state_pressed.
            pressed |= s == android.R.attr.state_pressed;
        }
        applyColor(pressed);
        // Always reports a change, so the view redraws even when the tint is unchanged.
        return true;
    }

    private void applyColor(boolean pressed) {
        Integer color = pressed ? pressedColor : normalColor;
        // SRC_ATOP paints the colour only where the image has pixels, keeping its alpha, so the
        // shape stays and its colours are replaced.
        setColorFilter(color == null ? null : new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
    }
}
