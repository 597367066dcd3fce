package com.allevan.android.goevent.modules.googlemap.utils;

import com.google.android.gms.maps.model.LatLng;

/**
 * Web Mercator, as the map's tiles are laid out: at zoom z the world is 2^z tiles wide and high, tile
 * (0, 0) at the north-west corner.
 */
public class MercatorProjection {

    /**
     * A position in tiles: the integer parts are the tile's x and y, the fractions the place within it.
     */
    public static class GeoPoint {
        public double x;
        public double y;

        public GeoPoint(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    public GeoPoint fromLatLngToTilePos(LatLng latLng, int zoom) {
        // The world's width and height in tiles, e.g. 8 at zoom 3.
        double tiles = Math.pow(2, zoom);
        // The projection has no end at the poles: latitudes are kept just inside them.
        double sin = Math.min(Math.max(Math.sin(Math.toRadians(latLng.latitude)), -0.9999), 0.9999);
        // E.g. latitude 0, longitude 0 at zoom 1 gives (1, 1): the meeting point of the four
        // tiles.
        return new GeoPoint(
                (latLng.longitude + 180.0) / 360.0 * tiles,
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * tiles);
    }
}
