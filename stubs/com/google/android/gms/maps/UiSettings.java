// Stand-in for the Google Maps Android API (a renderer that cannot be had here): the map's control
// settings. Nothing is drawn, so they are not kept.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {}

    public void setMyLocationButtonEnabled(boolean enabled) {}

    public void setZoomControlsEnabled(boolean enabled) {}

    public void setCompassEnabled(boolean enabled) {}
}
