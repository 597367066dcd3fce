// Stand-in for the Google Maps Android API (a renderer that cannot be had here): a camera move made by
// CameraUpdateFactory; GoogleMap works out the new camera from it when it applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        CameraPosition from(GoogleMap map);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
