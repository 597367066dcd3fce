// Stand-in for the Google Maps Android API (a renderer that cannot be had here): a marker icon. Nothing
// draws it, so it keeps nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {}
}
