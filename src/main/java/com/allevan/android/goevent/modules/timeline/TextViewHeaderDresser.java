package com.allevan.android.goevent.modules.timeline;

import android.view.View;
import android.widget.TextView;

/**
 * A header whose view is a TextView showing the HeaderContent's label.
 */
public class TextViewHeaderDresser implements ViewDresser.HeaderDresser {

    /**
     * The view must be a TextView and the header a HeaderContent, or a cast throws
     * ClassCastException.
     */
    @Override
    public void dressView(int position, Object header, View view) {
        ((TextView) view).setText(((HeaderContent) header).label);
    }
}
