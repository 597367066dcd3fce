// Stand-in for the Google Maps Android API (a renderer that cannot be had here): a tile layer on a map,
// with the provider and z-index of its options. Nothing is drawn, so no tiles are fetched or cached.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {

    private final TileProvider tileProvider;
    private final float zIndex;
    private final List<TileOverlay> shownOn;

    /** Made by GoogleMap.addTileOverlay: {@code shownOn} is that map's list of overlays. */
    public TileOverlay(TileOverlayOptions options, List<TileOverlay> shownOn) {
        tileProvider = options.tileProvider;
        zIndex = options.zIndex;
        this.shownOn = shownOn;
    }

    /** Drops the cached tiles: the stand-in caches none. */
    public void clearTileCache() {}

    public void remove() {
        shownOn.remove(this);
    }
}
