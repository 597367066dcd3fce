// Stand-in for the Google Maps Android API (a renderer that cannot be had here): the callback that
// MapView.getMapAsync hands the map to.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
