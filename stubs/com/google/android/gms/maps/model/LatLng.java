// Stand-in for the Google Maps Android API (a renderer that cannot be had here): a point in degrees.
// Not Serializable, as the real class: Friend keeps its position in a transient field.
package com.google.android.gms.maps.model;

/**
 * No equals or hashCode, unlike the real class.
 */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    /** As the real class: the latitude is clamped to [-90, 90], the longitude wrapped into [-180, 180). */
    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        this.longitude = -180.0 <= longitude && longitude < 180.0
                ? longitude
                : ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }
}
