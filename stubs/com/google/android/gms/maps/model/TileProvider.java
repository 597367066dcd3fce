// Stand-in for the Google Maps Android API (a renderer that cannot be had here): gives the tile images
// of a tile overlay, by tile x, y and zoom; NO_TILE where the overlay has none.
package com.google.android.gms.maps.model;

public interface TileProvider {

    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
