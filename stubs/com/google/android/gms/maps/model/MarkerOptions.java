// Stand-in for the Google Maps Android API (a renderer that cannot be had here): what a new marker
// starts with (GoogleMap.addMarker): its position. Nothing draws it, so the anchor is not kept.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        return this;
    }
}
