/*
 * Looks up a Discover cell's views once, when the holder is built, and hands them out through
 * getters, so binding code never searches the view tree again on each bind.
 */
package com.allevan.android.goevent.modules.base.discover.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.modules.base.discover.DiscoverPlayerButton;

/**
 * The views of a Discover cell (R.layout.discover_cell, a FrameLayout whose foreground shows
 * the pressed state).
 */
public class DiscoverCellHolder extends RecyclerView.ViewHolder {

    private final ImageView image;
    private final ImageView overlay;
    private final ImageView onAirOverlay;
    private final TextView title;
    private final TextView subtitle;
    private final View tag;
    /**
     * Typed as DiscoverPlayerButton so binding code can switch its image through setPlaying,
     * setLoading and setStopped.
     */
    private final DiscoverPlayerButton playerButton;

    /**
     * Each lookup is cast to its view type; a layout without one of these ids leaves that field
     * null, and a view of another type throws ClassCastException here, when the holder is built.
     */
    public DiscoverCellHolder(View itemView) {
        super(itemView);
        image = (ImageView) itemView.findViewById(R.id.discover_cell_image);
        overlay = (ImageView) itemView.findViewById(R.id.discover_cell_overlay);
        onAirOverlay = (ImageView) itemView.findViewById(R.id.discover_cell_on_air);
        title = (TextView) itemView.findViewById(R.id.discover_cell_title);
        subtitle = (TextView) itemView.findViewById(R.id.discover_cell_subtitle);
        tag = itemView.findViewById(R.id.discover_cell_tag);
        playerButton = (DiscoverPlayerButton) itemView.findViewById(R.id.discover_cell_player_button);
    }

    /**
     * Casts itemView itself, so the holder must be built on a view that is a FrameLayout or this
     * call throws.
     */
    public FrameLayout getForeground() {
        return (FrameLayout) itemView;
    }

    public ImageView getImage() {
        return image;
    }

    public ImageView getOverlay() {
        return overlay;
    }

    public ImageView getOnAirOverlay() {
        return onAirOverlay;
    }

    public TextView getTitle() {
        return title;
    }

    public TextView getSubtitle() {
        return subtitle;
    }

    public View getTag() {
        return tag;
    }

    public DiscoverPlayerButton getPlayerButton() {
        return playerButton;
    }
}
