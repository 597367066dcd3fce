package com.allevan.android.goevent.goframework.manager;

import android.content.Context;

import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;

import java.util.Date;

/**
 * The feature the main screen opens on: the schedule ("shows") while the festival is on, Discover before and after
 * it. The festival runs from config "general_date_start" to the day after "general_date_end", as in
 * GOConfigManager.getCurrentPeriod.
 */
public class GOMobileHomeScreenManager {

    private final Context context;

    private GOMobileHomeScreenManager(Context context) {
        this.context = context;
    }

    public static GOMobileHomeScreenManager from(Context context) {
        return new GOMobileHomeScreenManager(context.getApplicationContext());
    }

    /** The home feature's slug at the time now. */
    public String getCurrentHomeFeature(Date now) {
        GOConfigManager config = GOConfigManager.from(context);
        Date day = GCSQLiteUtils.dateToSQLiteDate(now);
        Date start = GCSQLiteUtils.dateFromSQLiteDate(config.getString("general_date_start"));
        Date end = GCSQLiteUtils.dateFromSQLiteDate(config.getString("general_date_end"));
        // A missing or unreadable date gives discover. Both ends are inclusive: with start on the
        // 10th and end on the 12th, the 10th to the 13th give shows.
        boolean during = day != null && start != null && end != null
                && !day.before(start) && !day.after(GCDateUtils.dateByAddingDays(end, 1));
        return during ? "shows" : "discover";
    }
}
