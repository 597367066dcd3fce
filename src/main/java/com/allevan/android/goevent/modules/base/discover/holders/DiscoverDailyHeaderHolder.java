/*
 * Holds a day header's text view, built on the header layout that the festival banner also uses.
 */
package com.allevan.android.goevent.modules.base.discover.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.allevan.android.goevent.R;

/**
 * A day's header (R.layout.discover_header): its text, the image hidden.
 */
public class DiscoverDailyHeaderHolder extends RecyclerView.ViewHolder {

    private final TextView text;

    public DiscoverDailyHeaderHolder(View itemView) {
        super(itemView);
        text = (TextView) itemView.findViewById(R.id.discover_header_text);
        // Hidden once here, so binding only sets the text; the festival holder hides the text
        // instead.
        itemView.findViewById(R.id.discover_header_image).setVisibility(View.GONE);
    }

    public TextView getText() {
        return text;
    }
}
