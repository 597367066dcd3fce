package com.allevan.android.goevent.modules.googlemap.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.allevan.android.goevent.goframework.manager.map.GOMapManager;
import com.allevan.android.goevent.goframework.manager.map.model.Map;
import com.allevan.android.goevent.modules.googlemap.GoogleMapUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Tiles cut from a map's overlay image (GOMapManager.getOverlayImageFile). The image covers the square
 * of the map's centre radius around its centre. An overlay provider gives ZERO_TILE for tiles outside
 * the image (and NO_TILE while the map has no image); a background provider gives, everywhere, a plain tile of the image's corner colour, to
 * lie under the overlay where there is no base map. The image is read again when the maps package
 * changes it.
 */
public class CustomTileProvider implements TileProvider {

    /**
     * Side of a tile in pixels; every tile is a 256 x 256 PNG.
     */
    private static final int TILE_SIZE = 256;

    /**
     * A transparent tile: there is no image there.
     */
    public static final Tile ZERO_TILE = toTile(Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888));

    private final Context context;
    private final boolean isBackground;
    private final int mapId;

    private Bitmap image;
    private long imageModified;
    private Tile backgroundTile;

    /**
     * zIndex: the layer the tiles are drawn in, as given to the overlay's options; both layers of a map
     * come from its one image.
     */
    public CustomTileProvider(Context context, boolean isBackground, Map map, int zIndex) {
        this.context = context.getApplicationContext();
        this.isBackground = isBackground;
        // -1 when there is no map.
        this.mapId = map != null ? map.getId() : -1;
    }

    public CustomTileProvider(Context context, boolean isBackground, Map map) {
        this(context, isBackground, map, 1);
    }

    /**
     * synchronized: image, imageModified and backgroundTile are shared between calls, which may
     * come on several threads.
     */
    @Override
    public synchronized Tile getTile(int x, int y, int zoom) {
        // The map is looked up on every call, so a changed centre or radius applies to the next
        // tiles.
        Map map = GOMapManager.from(context).getMaps().get(mapId);
        if (map == null || !loadImage(map)) {
            return NO_TILE;
        }
        if (isBackground) {
            // One background tile is built per image and returned for every x, y and zoom;
            // loadImage clears it when the image is read again.
            if (backgroundTile == null) {
                Bitmap tile = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888);
                // The colour of the image's top-left pixel.
                tile.eraseColor(image.getPixel(0, 0));
                backgroundTile = toTile(tile);
            }
            return backgroundTile;
        }

        LatLng center = new LatLng(map.getCenterLatitude(), map.getCenterLongitude());
        MercatorProjection projection = new MercatorProjection();
        // The north-west corner: the latitude one radius north of the centre, the longitude one
        // radius west, in tile units at this zoom.
        MercatorProjection.GeoPoint northWest = projection.fromLatLngToTilePos(new LatLng(
                GoogleMapUtils.computeOffset(center, map.getCenterRadius(), 0).latitude,
                GoogleMapUtils.computeOffset(center, map.getCenterRadius(), 270).longitude), zoom);
        MercatorProjection.GeoPoint southEast = projection.fromLatLngToTilePos(new LatLng(
                GoogleMapUtils.computeOffset(center, map.getCenterRadius(), 180).latitude,
                GoogleMapUtils.computeOffset(center, map.getCenterRadius(), 90).longitude), zoom);
        // Tile (x, y) covers [x, x + 1) by [y, y + 1). An image that only touches its edge counts
        // as outside.
        if (southEast.x <= x || northWest.x >= x + 1 || southEast.y <= y || northWest.y >= y + 1) {
            return ZERO_TILE;
        }

        Bitmap tile = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888);
        // The image is stretched over its corners' place in this tile's pixels and may reach past
        // the tile, which clips it. E.g. northWest.x 10.25 with x 10 puts its left edge at 64.
        new Canvas(tile).drawBitmap(image, null, new RectF(
                (float) ((northWest.x - x) * TILE_SIZE), (float) ((northWest.y - y) * TILE_SIZE),
                (float) ((southEast.x - x) * TILE_SIZE), (float) ((southEast.y - y) * TILE_SIZE)),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return toTile(tile);
    }

    private boolean loadImage(Map map) {
        File file = GOMapManager.from(context).getOverlayImageFile(map);
        // Read again when no image is held or the file's modification time differs.
        if (image == null || file.lastModified() != imageModified) {
            // A missing file or one that does not decode leaves image null, so getTile answers
            // NO_TILE.
            image = file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
            imageModified = file.lastModified();
            backgroundTile = null;
        }
        return image != null;
    }

    private static Tile toTile(Bitmap bitmap) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG keeps the alpha channel that ZERO_TILE and the overlay's edges need.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return new Tile(TILE_SIZE, TILE_SIZE, png.toByteArray());
    }
}
