package com.allevan.android.goevent.goframework.manager.map.model;

import android.util.SparseArray;

/**
 * One map of the event (Maps row): its centre and radius (metres), the zoom levels its image overlay
 * has tiles for, whether it has an image overlay and/or a real (geolocated) base map, whether the
 * friends finder shows on it, and its venues' locations by venue id.
 */
public class Map {

    private final int id;
    private final double centerLatitude;
    private final double centerLongitude;
    private final double centerRadius;
    /**
     * Zoom levels are floats, read as stored in the Maps row.
     */
    private final float overlayMinZoomLevel;
    private final float overlayMaxZoomLevel;
    private final boolean hasOverlay;
    private final boolean hasGeolocatedBackground;
    private final boolean friendFinderActivated;
    /**
     * Empty at construction. The manager fills it from the MapVenues rows through
     * getVenueLocations.
     */
    private final SparseArray<VenueLocation> venueLocations = new SparseArray<>();

    public Map(int id, double centerLatitude, double centerLongitude, double centerRadius, float overlayMinZoomLevel,
               float overlayMaxZoomLevel, boolean hasOverlay, boolean hasGeolocatedBackground, boolean friendFinderActivated) {
        this.id = id;
        this.centerLatitude = centerLatitude;
        this.centerLongitude = centerLongitude;
        this.centerRadius = centerRadius;
        this.overlayMinZoomLevel = overlayMinZoomLevel;
        this.overlayMaxZoomLevel = overlayMaxZoomLevel;
        this.hasOverlay = hasOverlay;
        this.hasGeolocatedBackground = hasGeolocatedBackground;
        this.friendFinderActivated = friendFinderActivated;
    }

    public int getId() {
        return id;
    }

    public double getCenterLatitude() {
        return centerLatitude;
    }

    public double getCenterLongitude() {
        return centerLongitude;
    }

    public double getCenterRadius() {
        return centerRadius;
    }

    public float getOverlayMinZoomLevel() {
        return overlayMinZoomLevel;
    }

    public float getOverlayMaxZoomLevel() {
        return overlayMaxZoomLevel;
    }

    public Boolean hasOvelray() {
        return hasOverlay;
    }

    public Boolean hasGeolocatedBackground() {
        return hasGeolocatedBackground;
    }

    public boolean isFriendFinderActivated() {
        return friendFinderActivated;
    }

    /**
     * By venue id; get() of a venue not on the map gives null.
     */
    public SparseArray<VenueLocation> getVenueLocations() {
        // The same array on every call, not a copy, so changes made through it show on the map.
        return venueLocations;
    }
}
