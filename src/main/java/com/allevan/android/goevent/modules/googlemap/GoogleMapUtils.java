package com.allevan.android.goevent.modules.googlemap;

import com.google.android.gms.maps.model.LatLng;

/**
 * Geometry on the sphere of the Earth.
 */
public class GoogleMapUtils {

    /**
     * Mean radius in metres, used to turn a distance into an angle.
     */
    private static final double EARTH_RADIUS = 6371009;

    /**
     * The point reached from {@code from} going {@code distance} metres towards {@code heading}
     * (degrees clockwise from north).
     */
    public static LatLng computeOffset(LatLng from, double distance, double heading) {
        // The distance as an angle in radians, e.g. 6371 m gives about 0.001.
        double angle = distance / EARTH_RADIUS;
        double bearing = Math.toRadians(heading);
        double lat = Math.toRadians(from.latitude);
        double lng = Math.toRadians(from.longitude);
        double sinLat = Math.sin(lat) * Math.cos(angle) + Math.cos(lat) * Math.sin(angle) * Math.cos(bearing);
        double dLng = Math.atan2(Math.sin(angle) * Math.cos(lat) * Math.sin(bearing), Math.cos(angle) - Math.sin(lat) * sinLat);
        // The longitude may pass ±180 here; LatLng wraps it.
        return new LatLng(Math.toDegrees(Math.asin(sinLat)), Math.toDegrees(lng + dLng));
    }
}
