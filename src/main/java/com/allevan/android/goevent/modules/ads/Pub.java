package com.allevan.android.goevent.modules.ads;

import android.content.Context;
import android.graphics.Bitmap;

import com.allevan.android.goevent.goframework.manager.GOImageManager;

/**
 * An ad shown full screen at start: its picture (a design image) and the page a tap opens.
 */
public class Pub {

    private final String imageName;
    private final String clickUrl;

    public Pub(String imageName, String clickUrl) {
        this.imageName = imageName;
        this.clickUrl = clickUrl;
    }

    public Bitmap getBitmap(Context context, int language) {
        return GOImageManager.from(context).getDesignBitmap(imageName);
    }

    public String getClickUrl() {
        return clickUrl;
    }
}
