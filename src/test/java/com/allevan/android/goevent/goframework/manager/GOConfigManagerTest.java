/*
 * Writes festival start and end dates, relative to today, straight into the AppConfiguration
 * table, flushes GOConfigManager and checks which schedule period it reports. flushManagers in
 * setUp drops manager state left by earlier tests.
 */
package com.allevan.android.goevent.goframework.manager;

import android.app.Application;

import com.allevan.android.goevent.derivation.Constants.GOSchedulePeriod;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.root.GoeventApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GOConfigManagerTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ((GoeventApplication) app).flushManagers();
    }

    @Test
    public void periodAroundTheFestivalDates() {
        // A festival starting tomorrow is Before; one that began today is During.
        assertEquals(GOSchedulePeriod.Before, periodFor(1, 3));
        assertEquals(GOSchedulePeriod.During, periodFor(0, 2));
        // The whole end day is still During; the day after it is After.
        assertEquals(GOSchedulePeriod.During, periodFor(-2, 0));
        assertEquals(GOSchedulePeriod.After, periodFor(-3, -1));
    }

    /**
     * The period with the festival from today + startDays to today + endDays.
     */
    private GOSchedulePeriod periodFor(int startDays, int endDays) {
        Date today = new Date();
        // Dates are stored as SQLite date strings; for example, periodFor(1, 3) stores tomorrow
        // and today plus three days.
        setConfig("general_date_start", GCSQLiteUtils.sqliteDateString(GCDateUtils.dateByAddingDays(today, startDays)));
        setConfig("general_date_end", GCSQLiteUtils.sqliteDateString(GCDateUtils.dateByAddingDays(today, endDays)));
        // The flush comes before the period is asked for, so the period is computed from the rows
        // just updated.
        GOConfigManager.from(app).flush(app);
        return GOConfigManager.from(app).getCurrentPeriod();
    }

    private void setConfig(String key, String value) {
        // UPDATE only changes rows that exist; a key missing from the table would not be added.
        GOSQLiteProvider.getInstance(app).getDatabase().execSQL(
                "UPDATE AppConfiguration SET value = ? WHERE config_key = ?", new Object[]{value, key});
    }
}
