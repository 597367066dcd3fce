package com.allevan.android.goevent.goframework.manager.map.model;

/**
 * Where a venue's marker stands on one map (MapVenues row): the map's own coordinates for it, which
 * may differ from the venue's GPS position (e.g. on a drawn site plan).
 */
public class VenueLocation {

    private final int venueId;
    /**
     * Applies to this map only. The same venue on another map has its own row and override.
     */
    private final double latitudeOverride;
    private final double longitudeOverride;

    /**
     * The coordinates are kept as given and not checked against the venue's own position.
     */
    public VenueLocation(int venueId, double latitudeOverride, double longitudeOverride) {
        this.venueId = venueId;
        this.latitudeOverride = latitudeOverride;
        this.longitudeOverride = longitudeOverride;
    }

    public int getVenueId() {
        return venueId;
    }

    public double getLatitudeOverride() {
        return latitudeOverride;
    }

    public double getLongitudeOverride() {
        return longitudeOverride;
    }
}
