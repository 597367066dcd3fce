// Stand-in for the Google Maps Android API (a renderer that cannot be had here): a marker on a map. It
// keeps what a tap on the map needs (position, visibility, z-index); nothing draws its icon, title or
// snippet. remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final String id;
    private final List<Marker> shownOn;
    private LatLng position;
    private boolean visible = true;
    private float zIndex;

    /** Made by GoogleMap.addMarker: {@code shownOn} is that map's list of markers. */
    public Marker(String id, MarkerOptions options, List<Marker> shownOn) {
        this.id = id;
        this.shownOn = shownOn;
        position = options.position;
    }

    /** Unique on its map ("m0", "m1", ...). */
    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {}

    public void setTitle(String title) {}

    public void setSnippet(String snippet) {}

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void remove() {
        shownOn.remove(this);
    }
}
