/*
 * Holds the festival banner's image view, built on the header layout that the day headers also
 * use.
 */
package com.allevan.android.goevent.modules.base.discover.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.allevan.android.goevent.R;

/**
 * The festival banner (R.layout.discover_header): its image, the text hidden.
 */
public class DiscoverFestivalHeaderHolder extends RecyclerView.ViewHolder {

    private final ImageView image;

    public DiscoverFestivalHeaderHolder(View itemView) {
        super(itemView);
        image = (ImageView) itemView.findViewById(R.id.discover_header_image);
        // Hidden once here, so binding only sets the image; the day header holder hides the image
        // instead.
        itemView.findViewById(R.id.discover_header_text).setVisibility(View.GONE);
    }

    public ImageView getImage() {
        return image;
    }
}
