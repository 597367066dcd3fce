/*
 * Keeps one instance per application context; a call with a different application context replaces
 * it, along with its loaded maps, listeners and update flag. The maps array is fully built aside
 * and then swapped in under the instance lock, so getMaps returns either the old set or the new
 * one, never a half-filled one. Adding a listener triggers the single background update of the
 * instance, and the listener list is read only when that update finishes.
 */
package com.allevan.android.goevent.goframework.manager.map;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;

import com.allevan.android.goevent.goframework.manager.GOManager;
import com.allevan.android.goevent.goframework.manager.map.model.Map;
import com.allevan.android.goevent.goframework.manager.map.model.VenueLocation;
import com.allevan.android.goevent.goframework.ota.GOMapsUpdaterTask;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The event's maps, by id: from the Maps and MapVenues tables of the event database, or of the maps
 * package (GOMapsUpdaterTask) once one is installed. When a map screen first listens, a newer maps
 * package is looked for in the background; once installed, the maps are reloaded and the listeners
 * told, off the main thread.
 */
public class GOMapManager implements GOManager {

    public interface OnMapChangeListener {
        void onMapUpdated();
    }

    private static GOMapManager instance;

    private final Context context;
    /**
     * Copy-on-write so the update thread can iterate while screens add or remove listeners on
     * other threads, without a ConcurrentModificationException.
     */
    private final List<OnMapChangeListener> listeners = new CopyOnWriteArrayList<>();
    private SparseArray<Map> maps;
    /**
     * Guarded by the instance lock; it is set once and never reset, so each instance starts at
     * most one update thread, even when the update fails or finds nothing newer.
     */
    private boolean updateStarted;

    private GOMapManager(Context context) {
        this.context = context;
        // Loaded in the constructor, so the first from() call reads the database on the calling
        // thread.
        maps = loadMaps();
    }

    public static synchronized GOMapManager from(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new GOMapManager(application);
        }
        return instance;
    }

    public synchronized SparseArray<Map> getMaps() {
        return maps;
    }

    /**
     * The ids of the map's venues, comma-separated (for an SQL "IN (...)").
     */
    public String getVenuesIds(Map map) {
        List<Integer> ids = new ArrayList<>();
        // SparseArray keys come in ascending order: a map with venues 12 and 7 gives "7,12".
        for (int i = 0; i < map.getVenueLocations().size(); i++) {
            ids.add(map.getVenueLocations().keyAt(i));
        }
        return TextUtils.join(",", ids);
    }

    public synchronized boolean hasMapWithFriendFinder() {
        for (int i = 0; i < maps.size(); i++) {
            if (maps.valueAt(i).isFriendFinderActivated()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The overlay image of the map in the installed maps package; it may not exist.
     */
    public File getOverlayImageFile(Map map) {
        return new File(new File(context.getFilesDir(), GOMapsUpdaterTask.FOLDER), "map_" + map.getId() + ".png");
    }

    public void addOnMapChangeListener(OnMapChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        // Runs on every add, including a duplicate; after the first call startUpdate returns at
        // once.
        startUpdate();
    }

    public void removeOnMapChangeListener(OnMapChangeListener listener) {
        listeners.remove(listener);
    }

    private synchronized void startUpdate() {
        if (updateStarted) {
            return;
        }
        updateStarted = true;
        Thread update = new Thread(new Runnable() {
            @Override
            public void run() {
                // Only a result of 1 reloads and notifies; any other result leaves the maps as
                // they were.
                if (new GOMapsUpdaterTask(context).run() == 1) {
                    // Runs on this daemon thread, so onMapUpdated is called here too, and
                    // listeners that touch views must switch threads themselves.
                    flush(context);
                    for (OnMapChangeListener listener : listeners) {
                        listener.onMapUpdated();
                    }
                }
            }
        }, "maps update");
        // Daemon, so a running update does not keep the process alive on its own.
        update.setDaemon(true);
        update.start();
    }

    /**
     * Reloads the maps (after a schedule or maps update).
     */
    @Override
    public void flush(Context context) {
        // Read outside the lock, so getMaps and hasMapWithFriendFinder are not blocked during the
        // queries; only the swap is locked. The context parameter is unused, and the manager's own
        // context is used instead.
        SparseArray<Map> loaded = loadMaps();
        synchronized (this) {
            maps = loaded;
        }
    }

    private SparseArray<Map> loadMaps() {
        File mapsPackage = new File(new File(context.getFilesDir(), GOMapsUpdaterTask.FOLDER), "maps.sqlite");
        // The shared provider database is not closed here, unlike the package database, which is
        // opened read-only below.
        if (!mapsPackage.isFile()) {
            return readMaps(GOSQLiteProvider.getInstance(context).getDatabase());
        }
        SQLiteDatabase database = SQLiteDatabase.openDatabase(mapsPackage.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return readMaps(database);
        } finally {
            database.close();
        }
    }

    private static SparseArray<Map> readMaps(SQLiteDatabase database) {
        SparseArray<Map> maps = new SparseArray<>();
        Cursor c = database.rawQuery("SELECT _id, center_latitude, center_longitude, center_radius, overlay_min_zoom, overlay_max_zoom, "
                + "has_overlay, has_geolocated_background, friend_finder_activated FROM Maps", null);
        try {
            while (c.moveToNext()) {
                // Columns 6 to 8 are flags: only the integer 1 counts as true.
                maps.put(c.getInt(0), new Map(c.getInt(0), c.getDouble(1), c.getDouble(2), c.getDouble(3), c.getFloat(4), c.getFloat(5),
                        c.getInt(6) == 1, c.getInt(7) == 1, c.getInt(8) == 1));
            }
        } finally {
            c.close();
        }
        c = database.rawQuery("SELECT map_id, venue_id, latitude_override, longitude_override FROM MapVenues", null);
        try {
            while (c.moveToNext()) {
                // MapVenues rows whose map_id has no Maps row are dropped; a venue repeated on the
                // same map keeps the last row read.
                Map map = maps.get(c.getInt(0));
                if (map != null) {
                    map.getVenueLocations().put(c.getInt(1), new VenueLocation(c.getInt(1), c.getDouble(2), c.getDouble(3)));
                }
            }
        } finally {
            c.close();
        }
        return maps;
    }
}
