/*
 * Checks which map tiles the overlay provider cuts from a map's overlay image. The test inserts
 * map 10 straight into the database and copies a bundled PNG to that map's overlay image file. It
 * then asks an overlay provider for tiles inside and outside the image, asks a background provider
 * for tiles anywhere, and asks for a tile of map 1, which has no image file.
 */
package com.allevan.android.goevent.modules.googlemap.utils;

import android.app.Application;

import com.allevan.android.goevent.goframework.manager.map.GOMapManager;
import com.allevan.android.goevent.goframework.manager.map.model.Map;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.root.GoeventApplication;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class CustomTileProviderTest {

    @Test
    public void tilesAreCutFromTheImageWhereItLies() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        ((GoeventApplication) app).flushManagers();
        // Map 10 is centred on 47.21, -1.56 with a radius of 300, so its image spans 600 m. The
        // row is inserted with raw SQL, and the manager is flushed before the maps are read.
        GOSQLiteProvider.getInstance(app).getDatabase().execSQL("INSERT INTO Maps (_id, center_latitude, center_longitude, center_radius, overlay_min_zoom, overlay_max_zoom, has_overlay) VALUES (10, 47.21, -1.56, 300, 15, 18, 1)");
        GOMapManager.from(app).flush(app);
        Map map = GOMapManager.from(app).getMaps().get(10);
        File image = GOMapManager.from(app).getOverlayImageFile(map);
        // Files.write does not create missing directories, so the image's folder is made first.
        image.getParentFile().mkdirs();
        // Any decodable PNG will do as the overlay image; only where it lies matters.
        try (InputStream in = app.getAssets().open("images/maps_marker.png")) {
            Files.write(image.toPath(), in.readAllBytes());
        }

        CustomTileProvider overlay = new CustomTileProvider(app, false, map, 2);
        // The tile position is fractional, and the int casts below truncate it to the index of the
        // tile holding the centre.
        MercatorProjection.GeoPoint centre = new MercatorProjection().fromLatLngToTilePos(new LatLng(47.21, -1.56), 16);
        Tile inside = overlay.getTile((int) centre.x, (int) centre.y, 16);
        assertNotSame(CustomTileProvider.ZERO_TILE, inside);
        assertEquals(256, inside.width);
        // A tile at zoom 16 is about 400 m wide: three tiles east is off the 600 m image.
        assertSame(CustomTileProvider.ZERO_TILE, overlay.getTile((int) centre.x + 3, (int) centre.y, 16));
        // Tile 0,0 at zoom 16 lies far from this map, so it gets the shared empty tile.
        assertSame(CustomTileProvider.ZERO_TILE, overlay.getTile(0, 0, 16));

        // The background layer lies everywhere.
        CustomTileProvider background = new CustomTileProvider(app, true, map);
        // assertSame compares identity, so the background gives the one same tile object at any
        // position and zoom.
        assertSame(background.getTile(0, 0, 3), background.getTile((int) centre.x + 3, (int) centre.y, 16));
        assertNotSame(CustomTileProvider.ZERO_TILE, background.getTile(0, 0, 3));

        // The bundled map has no image.
        assertSame(TileProvider.NO_TILE, new CustomTileProvider(app, false, GOMapManager.from(app).getMaps().get(1), 2).getTile((int) centre.x, (int) centre.y, 16));
    }
}
