/*
 * Checks which cursor row TimeSmartIndexFinder prefers for a given "now", taking each row's start
 * from a date column and a time column. It also checks the negative codes returned when no row has
 * a date or when there is no cursor at all.
 */
package com.allevan.android.goevent.goframework.list;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TimeSmartIndexFinderTest {

    private static int nearest(MatrixCursor cursor, String now) throws Exception {
        // Parses now with the pattern yyyy-MM-dd HH:mm in Locale.US; the two column names passed
        // here must match the MatrixCursor headers.
        return new TimeSmartIndexFinder(cursor, "DateStart", "TimeStart",
                new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(now)).getPreferredPosition();
    }

    @Test
    public void rowNearestToNow() throws Exception {
        MatrixCursor shows = new MatrixCursor(new String[]{"DateStart", "TimeStart"});
        shows.addRow(new Object[]{null, null});
        shows.addRow(new Object[]{"2016-07-08", "20:00"});
        shows.addRow(new Object[]{"2016-07-09", "18:00:00"});
        shows.addRow(new Object[]{"2016-07-10", "17:00"});
        // Before every show, row 1 is chosen, since row 0 has no date. At noon on row 2's day, row
        // 2 is chosen: it is six hours ahead, has seconds in its time, and wins over row 1,
        // sixteen hours past. After every show, the last row, 3, is chosen.
        assertEquals(1, nearest(shows, "2016-07-01 10:00"));
        assertEquals(2, nearest(shows, "2016-07-09 12:00"));
        assertEquals(3, nearest(shows, "2016-08-01 10:00"));

        MatrixCursor undated = new MatrixCursor(new String[]{"DateStart", "TimeStart"});
        undated.addRow(new Object[]{null, null});
        // A cursor whose only row has no date gives -1; a null cursor gives -2.
        assertEquals(-1, nearest(undated, "2016-07-09 12:00"));
        assertEquals(-2, nearest(null, "2016-07-09 12:00"));
    }
}
