// Stand-in for the Google Maps Android API (a renderer that cannot be had here): what a new tile overlay
// starts with (GoogleMap.addTileOverlay): its TileProvider and z-index. Nothing draws tiles, so they are not kept.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        return this;
    }
}
