// Stand-in for the Google Maps Android API (a renderer that cannot be had here): a tile layer on a map.
// Nothing is drawn, so no tiles are fetched or cached.
package com.google.android.gms.maps.model;

public final class TileOverlay {

    /** Drops the cached tiles: the stand-in caches none. */
    public void clearTileCache() {}
}
