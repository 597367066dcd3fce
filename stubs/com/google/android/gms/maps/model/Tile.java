// Stand-in for the Google Maps Android API (a renderer that cannot be had here): one map tile image
// (encoded bytes, e.g. PNG) given by a TileProvider. Nothing draws it, so it keeps only its width.
package com.google.android.gms.maps.model;

public final class Tile {

    public final int width;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
    }
}
