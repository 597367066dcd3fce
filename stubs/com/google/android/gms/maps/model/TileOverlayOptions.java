// Stand-in for the Google Maps Android API (a renderer that cannot be had here): what a new tile overlay
// starts with (GoogleMap.addTileOverlay): its TileProvider and z-index.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

    TileProvider tileProvider;
    float zIndex;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
