package com.allevan.android.goevent.modules.googlemap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseArray;

import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOTagManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.Serializable;

/**
 * A venue's marker (or a single point's, from VenueInfos) and what the footer shows of it. Its icon is
 * a pin (design image "maps_marker", or "maps_marker_selected" while selected; a point may give its
 * own) with the venue tag's icon (the tag's image suffix names a design image) on it. Landmarks, the
 * venues that have shows, stand above the other markers, the selected one above all.
 */
public class GOMarker {

    /**
     * A point to show without a map (internal://simplegooglemap/lat$lng$icon[$background]): its
     * position, the venue it stands for if any, its icon and pin images (paths or URLs whose file name
     * is a design image) and a title.
     */
    public static class VenueInfos implements Serializable {

        private final double latitude;
        private final double longitude;
        private final Integer venueId;
        private final String iconPath;
        private final String backgroundIconPath;
        private final String title;

        public VenueInfos(double latitude, double longitude, Integer venueId, String iconPath, String backgroundIconPath, String title) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.venueId = venueId;
            this.iconPath = iconPath;
            this.backgroundIconPath = backgroundIconPath;
            this.title = title;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public Integer getVenueId() {
            return venueId;
        }
    }

    /**
     * Shared by all markers and threads, keyed by tag id, guarded by synchronizing on itself. A
     * tag whose image did not load is looked up again next time.
     */
    private static final SparseArray<Bitmap> tagIcons = new SparseArray<>();

    private final Marker marker;

    private int venueId;
    private String venueTitle;
    private String venueSubtitle;
    private String venuePhotoSuffix;
    /**
     * -1 until set.
     */
    private int venueDetailType = -1;
    private boolean landmark;
    private GOTagManager.VenueTag tag;

    private String iconName;
    private String backgroundName;

    /**
     * Built only through create, so every GOMarker wraps a marker already on the map.
     */
    private GOMarker(Marker marker) {
        this.marker = marker;
    }

    public static GOMarker create(GoogleMap map, LatLng position) {
        // The marker keeps the default icon until setSelected draws one.
        return new GOMarker(map.addMarker(new MarkerOptions().position(position)));
    }

    public static GOMarker create(GoogleMap map, VenueInfos venueInfos) {
        GOMarker marker = create(map, new LatLng(venueInfos.latitude, venueInfos.longitude));
        // Without a venue id, venueId stays 0.
        if (venueInfos.venueId != null) {
            marker.venueId = venueInfos.venueId;
        }
        marker.venueTitle = venueInfos.title;
        marker.iconName = designName(venueInfos.iconPath);
        marker.backgroundName = designName(venueInfos.backgroundIconPath);
        return marker;
    }

    /**
     * "/images/stage.png", "https://host/stage.png" or "stage" name the design image "stage".
     */
    private static String designName(String path) {
        if (path == null) {
            return null;
        }
        String name = new File(path).getName();
        // Only the last extension goes: "stage.v2.png" gives "stage.v2"; with no dot the name
        // stays whole.
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    public String getId() {
        return marker.getId();
    }

    public Marker getMarker() {
        return marker;
    }

    public void remove() {
        marker.remove();
    }

    public void setVisible(boolean visible) {
        marker.setVisible(visible);
    }

    /**
     * Draws the marker's icon for the state.
     */
    public void setSelected(Context context, boolean selected) {
        GOImageManager images = GOImageManager.from(context);
        // A point's own pin is used whatever the state; the default pin, which follows selection,
        // comes only when it is missing or does not load.
        Bitmap pin = backgroundName != null ? images.getDesignBitmap(backgroundName) : null;
        if (pin == null) {
            pin = images.getDesignBitmap(selected ? "maps_marker_selected" : "maps_marker");
        }
        // A point's own icon comes before the tag's; with neither, the pin is drawn bare.
        Bitmap icon = iconName != null ? images.getDesignBitmap(iconName) : tag != null ? images.getDesignBitmap(tag.imageSuffix) : null;
        // Without a pin image the marker keeps its current icon.
        if (pin != null) {
            // Canvas needs a mutable bitmap, so the pin is copied rather than drawn on directly.
            Bitmap drawn = pin.copy(Bitmap.Config.ARGB_8888, true);
            if (icon != null) {
                // Centred on the pin: a 20x20 icon on a 40x60 pin is drawn at (10, 20).
                new Canvas(drawn).drawBitmap(icon, (drawn.getWidth() - icon.getWidth()) / 2f, (drawn.getHeight() - icon.getHeight()) / 2f, null);
            }
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(drawn));
        }
        // 2 for the selected marker, 1 for landmarks, 0 for the rest, so the selected marker
        // covers all others.
        marker.setZIndex(selected ? 2 : landmark ? 1 : 0);
    }

    /**
     * The tag's icon for the footer; null when the tag has no image.
     */
    public static BitmapDrawable getTagFooterDrawable(Context context, int tagId, String imageSuffix) {
        Bitmap icon;
        synchronized (tagIcons) {
            icon = tagIcons.get(tagId);
            // Nothing cached and no suffix: null is returned and nothing is stored.
            if (icon == null && imageSuffix != null) {
                icon = GOImageManager.from(context).getDesignBitmap(imageSuffix);
                tagIcons.put(tagId, icon);
            }
        }
        // A new drawable on each call over the shared bitmap.
        return icon == null ? null : new BitmapDrawable(context.getResources(), icon);
    }

    public int getVenueId() {
        return venueId;
    }

    public void setVenueId(int venueId) {
        this.venueId = venueId;
    }

    public String getVenueTitle() {
        return venueTitle;
    }

    public void setVenueTitle(String venueTitle) {
        this.venueTitle = venueTitle;
    }

    public String getVenueSubtitle() {
        return venueSubtitle;
    }

    public void setVenueSubtitle(String venueSubtitle) {
        this.venueSubtitle = venueSubtitle;
    }

    public String getVenuePhotoSuffix() {
        return venuePhotoSuffix;
    }

    public void setVenuePhotoSuffix(String venuePhotoSuffix) {
        this.venuePhotoSuffix = venuePhotoSuffix;
    }

    public int getVenueDetailType() {
        return venueDetailType;
    }

    public void setVenueDetailType(int venueDetailType) {
        this.venueDetailType = venueDetailType;
    }

    public void setLandmark(boolean landmark) {
        this.landmark = landmark;
    }

    public GOTagManager.VenueTag getTag() {
        return tag;
    }

    public void setTag(GOTagManager.VenueTag tag) {
        this.tag = tag;
    }
}
