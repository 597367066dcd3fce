// Stand-in for the Google Maps Android API (a renderer that cannot be had here): the view that shows a
// map. A plain FrameLayout that draws nothing: getMapAsync hands over its one GoogleMap on the main
// thread, the lifecycle calls keep and restore the camera, and a tap on it is passed to the map.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {

    private static final String KEY_LATITUDE = "camera_latitude";
    private static final String KEY_LONGITUDE = "camera_longitude";
    private static final String KEY_ZOOM = "camera_zoom";
    private static final String KEY_TILT = "camera_tilt";
    private static final String KEY_BEARING = "camera_bearing";

    private GoogleMap map;
    private CameraPosition savedCamera;
    private float downX, downY;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes back the camera saved by {@link #onSaveInstanceState(Bundle)}, if any. */
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ZOOM)) {
            savedCamera = new CameraPosition(
                    new LatLng(savedInstanceState.getDouble(KEY_LATITUDE), savedInstanceState.getDouble(KEY_LONGITUDE)),
                    savedInstanceState.getFloat(KEY_ZOOM),
                    savedInstanceState.getFloat(KEY_TILT),
                    savedInstanceState.getFloat(KEY_BEARING));
        }
    }

    /**
     * Hands the map to the callback at the next turn of the main loop; the same map each call. After
     * the first hand-over the map draws its first frame (reports its camera, then is loaded).
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        final boolean first = map == null;
        if (first) map = new GoogleMap(this, savedCamera);
        map.handler.post(() -> {
            callback.onMapReady(map);
            if (first) map.handler.post(map::drawFirstFrame);
        });
    }

    // Nothing is drawn or tracked, so there is nothing to start, stop or free.
    public void onResume() {}

    public void onPause() {}

    public void onLowMemory() {}

    /** The map calls back no more. */
    public void onDestroy() {
        if (map != null) map.handler.removeCallbacksAndMessages(null);
    }

    public void onSaveInstanceState(Bundle outState) {
        if (map == null) return;
        CameraPosition camera = map.getCameraPosition();
        outState.putDouble(KEY_LATITUDE, camera.target.latitude);
        outState.putDouble(KEY_LONGITUDE, camera.target.longitude);
        outState.putFloat(KEY_ZOOM, camera.zoom);
        outState.putFloat(KEY_TILT, camera.tilt);
        outState.putFloat(KEY_BEARING, camera.bearing);
    }

    /** A touch that ends where it began (within the touch slop) is a tap on the map. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && map != null
                && Math.hypot(event.getX() - downX, event.getY() - downY) <= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            map.tap(event.getX(), event.getY());
        }
        return true;
    }
}
