/*
 * Helpers that write Discover fixtures straight into the event database with raw SQL, on the
 * database GOSQLiteProvider returns. Festival dates and other settings are updated in the
 * AppConfiguration table, after which GOConfigManager is flushed. Artists, events and shows are
 * inserted as discoverable rows. Every date and time is computed from the current clock, so the
 * fixtures land in the right period whenever the tests run.
 */
package com.allevan.android.goevent.modules.base.discover;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * New Discover data for the tests, written into the event database.
 */
final class DiscoverTestData {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private DiscoverTestData() {
    }

    /** Leaves no event or artist discoverable. */
    static void clearDiscoverables(Context context) {
        db(context).execSQL("UPDATE Artists SET discoverable = 0");
        db(context).execSQL("UPDATE Events SET discoverable = 0");
    }

    /** The festival from today + startDays to today + endDays. */
    static void festivalDays(Context context, int startDays, int endDays) {
        // Both dates are offset from the same instant. For example, startDays -1 and endDays 1
        // span yesterday to tomorrow.
        Date today = new Date();
        config(context, "general_date_start", GCSQLiteUtils.sqliteDateString(GCDateUtils.dateByAddingDays(today, startDays)));
        config(context, "general_date_end", GCSQLiteUtils.sqliteDateString(GCDateUtils.dateByAddingDays(today, endDays)));
    }

    static void config(Context context, String key, String value) {
        // Only changes an existing row: an UPDATE adds nothing for a key absent from
        // AppConfiguration.
        db(context).execSQL("UPDATE AppConfiguration SET value = ? WHERE config_key = ?", new Object[]{value, key});
        // Flushes the configuration manager right after the write, before the next reader asks for
        // a setting.
        GOConfigManager.from(context).flush(context);
    }

    /** A discoverable artist with links link1, link2...; sortOrder may be null. */
    static void artist(Context context, int id, String title, Integer sortOrder, String... links) {
        // Stores at most the first two links. Further ones are ignored and missing ones become
        // NULL.
        db(context).execSQL("INSERT INTO Artists (_id, title, sort_order, discoverable, link1, link2) VALUES (?, ?, ?, 1, ?, ?)",
                new Object[]{id, title, sortOrder, links.length > 0 ? links[0] : null, links.length > 1 ? links[1] : null});
    }

    /** A discoverable event. */
    static void event(Context context, int id, String title, Integer sortOrder) {
        db(context).execSQL("INSERT INTO Events (_id, title, sort_order, discoverable) VALUES (?, ?, ?, 1)",
                new Object[]{id, title, sortOrder});
    }

    /**
     * A show of a new discoverable artist (same id) on the Main Stage, from now + startMinutes to
     * now + endMinutes (no end when null).
     */
    static void show(Context context, int id, String title, int startMinutes, Integer endMinutes) {
        // The show row points at this artist through object_id, which is given the same id.
        artist(context, id, title, null);
        // The long literal makes the product a long, so the minute offset is multiplied without
        // int overflow. For example, -90 minutes gives a start 5,400,000 ms before now.
        Date start = new Date(System.currentTimeMillis() + startMinutes * 60000L);
        // A null end leaves both date_end and time_end NULL.
        Date end = endMinutes == null ? null : new Date(System.currentTimeMillis() + endMinutes * 60000L);
        // Date and clock time go into separate columns: the date through sqliteDateString, and the
        // time as HH:mm, which drops seconds.
        db(context).execSQL("INSERT INTO Shows (_id, object_type, object_id, date_start, time_start, date_end, time_end, venue_id) "
                        + "VALUES (?, 2, ?, ?, ?, ?, ?, 1)",
                new Object[]{id, id, GCSQLiteUtils.sqliteDateString(start), time(start),
                        end == null ? null : GCSQLiteUtils.sqliteDateString(end), end == null ? null : time(end)});
    }

    private static String time(Date date) {
        // Formats in the JVM's default time zone; Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("HH:mm", Locale.US).format(date);
    }

    private static SQLiteDatabase db(Context context) {
        // Each helper fetches the database from GOSQLiteProvider on every call rather than holding
        // it.
        return GOSQLiteProvider.getInstance(context).getDatabase();
    }
}
