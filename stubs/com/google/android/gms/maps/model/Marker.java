// Stand-in for the Google Maps Android API (a renderer that cannot be had here): a marker on a map. It
// keeps what it was given; remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final String id;
    private final List<Marker> shownOn;
    private LatLng position;
    private BitmapDescriptor icon;
    private float anchorU;
    private float anchorV;
    private String title;
    private String snippet;
    private boolean visible;
    private float zIndex;
    private Object tag;

    /** Made by GoogleMap.addMarker: {@code shownOn} is that map's list of markers. */
    public Marker(String id, MarkerOptions options, List<Marker> shownOn) {
        this.id = id;
        this.shownOn = shownOn;
        position = options.position;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        title = options.title;
        snippet = options.snippet;
        visible = options.visible;
        zIndex = options.zIndex;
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

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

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

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        shownOn.remove(this);
    }
}
