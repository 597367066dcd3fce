// Stand-in for the Google Maps Android API (a renderer that cannot be had here): the map of a MapView.
// It draws nothing. It keeps its markers, tile overlays, camera, padding, map type, control settings,
// my-location flag and listeners. Camera updates are worked out with plain Web Mercator maths on the
// view's size (256 dp tiles); every camera move is reported to the camera-change listener on the main
// thread, as is the first camera once the map is handed over; a tap on the view goes to the marker
// under it or to the map-click listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final float TILE_DP = 256f;
    // The stand-in draws no icons: a marker answers taps within this radius of its position.
    private static final float MARKER_TOUCH_RADIUS_DP = 24f;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    final Handler handler = new Handler(Looper.getMainLooper());

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera;
    private boolean myLocationEnabled;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private int markerCount;
    private boolean loaded;

    private OnCameraChangeListener onCameraChangeListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private OnMapLoadedCallback onMapLoadedCallback;

    GoogleMap(MapView view) {
        this.view = view;
        camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    }

    // ------------------ markers and overlays

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + markerCount++, options, markers);
        markers.add(marker);
        return marker;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        return new TileOverlay();
    }

    /** Removes every marker and tile overlay. */
    public void clear() {
        markers.clear();
    }

    // ------------------ settings

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Nothing is drawn, so the type is not kept. */
    public void setMapType(int type) {
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // No permission check here; the real map throws SecurityException when location permission
        // is missing.
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** With the my-location layer on, the newest last known location of the enabled providers. */
    public Location getMyLocation() {
        if (!myLocationEnabled) return null;
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
        }
        return newest;
    }

    // ------------------ listeners

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    /** Called once, when the map has drawn: at the next turn of the main loop if it already has. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
        if (loaded && callback != null) {
            handler.post(() -> {
                if (onMapLoadedCallback == callback) {
                    onMapLoadedCallback = null;
                    callback.onMapLoaded();
                }
            });
        }
    }

    // ------------------ camera

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Moves at once; the camera-change listener hears of it at the next turn of the main loop. */
    public void moveCamera(CameraUpdate update) {
        setCamera(update.move.from(this));
        handler.post(this::reportCamera);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /**
     * Nothing is drawn, so the move is made at the next turn of the main loop, then the
     * camera-change listener and the callback's onFinish are called.
     */
    public void animateCamera(final CameraUpdate update, final CancelableCallback callback) {
        // onCancel is never called here; the real map calls it when another move interrupts the
        // animation.
        handler.post(() -> {
            setCamera(update.move.from(this));
            reportCamera();
            if (callback != null) callback.onFinish();
        });
    }

    /** As {@link #animateCamera(CameraUpdate, CancelableCallback)}: the duration is not waited for. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        animateCamera(update, callback);
    }

    private void setCamera(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        camera = new CameraPosition(position.target, zoom, position.tilt, position.bearing);
    }

    private void reportCamera() {
        if (onCameraChangeListener != null) onCameraChangeListener.onCameraChange(camera);
    }

    /** The first frame: the start camera is reported, then the map is loaded. */
    void drawFirstFrame() {
        loaded = true;
        reportCamera();
        OnMapLoadedCallback callback = onMapLoadedCallback;
        onMapLoadedCallback = null;
        if (callback != null) callback.onMapLoaded();
    }

    CameraPosition fit(LatLngBounds bounds, int padding) {
        double width = viewWidth() - paddingLeft - paddingRight - 2 * padding;
        double height = viewHeight() - paddingTop - paddingBottom - 2 * padding;
        if (width <= 0 || height <= 0) throw new IllegalStateException("View size is too small after padding is applied.");
        double tile = TILE_DP * density();
        double spanX = mercatorX(bounds.northeast.longitude) - mercatorX(bounds.southwest.longitude);
        double spanY = mercatorY(bounds.southwest.latitude) - mercatorY(bounds.northeast.latitude);
        double zoom = Math.min(log2(width / (tile * spanX)), log2(height / (tile * spanY)));
        return new CameraPosition(bounds.getCenter(), (float) zoom, 0, 0);
    }

    // ------------------ taps

    /** A tap at view pixel (x, y): the top visible marker near it, else a map click there. */
    void tap(float x, float y) {
        Marker hit = null;
        float radius = MARKER_TOUCH_RADIUS_DP * density();
        for (Marker marker : markers) {
            PointF p = toScreen(marker.getPosition());
            if (marker.isVisible() && Math.hypot(p.x - x, p.y - y) <= radius
                    && (hit == null || marker.getZIndex() >= hit.getZIndex())) {
                hit = marker;
            }
        }
        if (hit != null) {
            // Unhandled marker clicks centre the camera on the marker.
            if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(hit)) {
                // The real map also opens the marker's info window here; nothing is shown in this
                // stub.
                animateCamera(CameraUpdateFactory.newLatLng(hit.getPosition()));
            }
        } else if (onMapClickListener != null) {
            onMapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    // ------------------ Web Mercator on the view (world coordinates in [0, 1], north up)

    private PointF toScreen(LatLng position) {
        double world = worldSize();
        return new PointF(
                (float) (centreX() + (mercatorX(position.longitude) - mercatorX(camera.target.longitude)) * world),
                (float) (centreY() + (mercatorY(position.latitude) - mercatorY(camera.target.latitude)) * world));
    }

    private LatLng fromScreen(float x, float y) {
        double world = worldSize();
        double wx = mercatorX(camera.target.longitude) + (x - centreX()) / world;
        double wy = mercatorY(camera.target.latitude) + (y - centreY()) / world;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy)))), wx * 360.0 - 180.0);
    }

    private double worldSize() {
        return TILE_DP * density() * Math.pow(2, camera.zoom);
    }

    // The camera target sits at the centre of the view less the padding.
    private double centreX() {
        return paddingLeft + (viewWidth() - paddingLeft - paddingRight) / 2.0;
    }

    private double centreY() {
        return paddingTop + (viewHeight() - paddingTop - paddingBottom) / 2.0;
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    // Before the view is laid out, the screen's size.
    private int viewWidth() {
        return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
    }

    private int viewHeight() {
        return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
    }
}
