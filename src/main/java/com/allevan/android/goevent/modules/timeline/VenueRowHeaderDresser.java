package com.allevan.android.goevent.modules.timeline;

import android.view.View;
import android.widget.TextView;

import com.allevan.android.goevent.R;

/**
 * A venue's row header: the venue title in the layout's title view.
 */
public class VenueRowHeaderDresser implements ViewDresser.HeaderDresser {

    /**
     * The inflated layout must hold a TextView with id title; otherwise findViewById gives null
     * and setText throws.
     */
    @Override
    public void dressView(int position, Object header, View view) {
        ((TextView) view.findViewById(R.id.title)).setText(((HeaderContent) header).label);
    }
}
