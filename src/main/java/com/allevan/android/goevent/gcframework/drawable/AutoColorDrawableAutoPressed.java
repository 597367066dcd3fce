package com.allevan.android.goevent.gcframework.drawable;

import android.content.Context;

import com.allevan.android.goevent.goframework.manager.GOColorManager;

/**
 * An AutoColorDrawable tinted with one theme colour, whose pressed colour is derived from it
 * (GOColorManager.colorNameAsPressedColor).
 */
public class AutoColorDrawableAutoPressed extends AutoColorDrawable {

    public AutoColorDrawableAutoPressed(Context context, String designImage, String colorName) {
        super(context, designImage, GOColorManager.from(context).colorNameAsPressedColor(colorName), GOColorManager.from(context).getColor(colorName));
    }
}
