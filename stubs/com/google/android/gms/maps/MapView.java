// Stand-in for the Google Maps Android API (a renderer that cannot be had here): the view that shows a
// map. A plain FrameLayout that draws nothing: getMapAsync hands over its one GoogleMap on the main
// thread, and a tap on it is passed to the map.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private GoogleMap map;
    private float downX, downY;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Nothing is drawn or tracked, so there is nothing to start, keep, stop or free.
    public void onCreate(Bundle savedInstanceState) {}

    /**
     * Hands the map to the callback at the next turn of the main loop; the same map each call. After
     * the first hand-over the map draws its first frame (reports its camera, then is loaded).
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        final boolean first = map == null;
        if (first) map = new GoogleMap(this);
        map.handler.post(() -> {
            callback.onMapReady(map);
            if (first) map.handler.post(map::drawFirstFrame);
        });
    }

    public void onResume() {}

    public void onPause() {}

    public void onLowMemory() {}

    /** The map calls back no more. */
    public void onDestroy() {
        if (map != null) map.handler.removeCallbacksAndMessages(null);
    }

    public void onSaveInstanceState(Bundle outState) {}

    /** A touch that ends where it began (within the touch slop) is a tap on the map. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps are handled; the real view also pans and zooms on drags and pinches.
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
