/*
 * Publishes a newer maps package and checks that GOMapManager, once a listener is added, fetches
 * it and replaces the bundled maps. The package is a zip holding a maps.sqlite database built in
 * the test and an overlay image for map 5, next to a version file. The listener's latch is the
 * only wait; after it, the maps, venue overrides, overlay file and friend-finder flag all come
 * from the new package.
 */
package com.allevan.android.goevent.goframework.manager.map;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.allevan.android.goevent.goframework.manager.map.model.Map;
import com.allevan.android.goevent.modules.base.audio.AudioTestSupport.LocalServer;
import com.allevan.android.goevent.root.GoeventApplication;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GOMapManagerTest {

    /**
     * Rule providing the temporary folders written below, from which the manager fetches the
     * package.
     */
    @Rule
    public LocalServer temp = new LocalServer();

    @Before
    public void setUp() {
        ((GoeventApplication) RuntimeEnvironment.getApplication()).flushManagers();
    }

    @Test
    public void aNewerMapsPackageReplacesTheBundledMaps() throws IOException, InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        GOMapManager manager = GOMapManager.from(app);
        // Bundled map 1 lists venues 1 to 4 as a comma-joined string, and at least one bundled map
        // has the friend finder on.
        assertEquals("1,2,3,4", manager.getVenuesIds(manager.getMaps().get(1)));
        assertTrue(manager.hasMapWithFriendFinder());

        File maps = temp.newFolder("root", "files.example", "sampleevent", "2016", "maps");
        File database = new File(temp.getRoot(), "maps.sqlite");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(database, null);
        // The INSERTs below use positional VALUES, so they depend on this column order.
        db.execSQL("CREATE TABLE Maps (_id INTEGER PRIMARY KEY, title TEXT, center_latitude REAL, center_longitude REAL, center_radius REAL, overlay_min_zoom REAL, overlay_max_zoom REAL, has_overlay INTEGER, has_geolocated_background INTEGER, friend_finder_activated INTEGER, sort_order INTEGER)");
        db.execSQL("CREATE TABLE MapVenues (map_id INTEGER, venue_id INTEGER, latitude_override REAL, longitude_override REAL)");
        // Map 5: centre 47.2, -1.55, radius 400, zoom 14 to 19, overlay on, geolocated background
        // off, friend finder off, sort order 1.
        db.execSQL("INSERT INTO Maps VALUES (5, 'Site plan', 47.2, -1.55, 400, 14, 19, 1, 0, 0, 1)");
        // Venue 2 on map 5, with latitude and longitude overrides.
        db.execSQL("INSERT INTO MapVenues VALUES (5, 2, 47.201, -1.551)");
        // Closed before its bytes are copied into the zip, so the file read is complete.
        db.close();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(maps, "maps-v2.zip")));
             InputStream image = app.getAssets().open("images/maps_marker.png")) {
            zip.putNextEntry(new ZipEntry("maps.sqlite"));
            zip.write(Files.readAllBytes(database.toPath()));
            // The overlay entry is named after map 5 and reuses a bundled marker PNG as its image.
            zip.putNextEntry(new ZipEntry("map_5.png"));
            zip.write(image.readAllBytes());
        }
        // Publishes version 2, with a trailing newline.
        Files.writeString(new File(maps, "version").toPath(), "2\n");

        // A map screen listens: the package is fetched.
        CountDownLatch updated = new CountDownLatch(1);
        manager.addOnMapChangeListener(updated::countDown);
        // await returns false, failing the test, if no change is reported within ten seconds.
        assertTrue(updated.await(10, TimeUnit.SECONDS));

        // Map 1 is gone: the package replaces the bundled maps rather than adding to them.
        assertNull(manager.getMaps().get(1));
        Map plan = manager.getMaps().get(5);
        assertTrue(plan.hasOvelray());
        assertFalse(plan.hasGeolocatedBackground());
        assertEquals(19f, plan.getOverlayMaxZoomLevel(), 0);
        assertEquals(-1.551, plan.getVenueLocations().get(2).getLongitudeOverride(), 0);
        assertTrue(manager.getOverlayImageFile(plan).isFile());
        // Map 5 has the friend finder off and no other map remains, so none has it.
        assertFalse(manager.hasMapWithFriendFinder());
    }
}
