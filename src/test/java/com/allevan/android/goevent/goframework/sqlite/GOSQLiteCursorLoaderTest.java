/*
 * Checks that the cursor loader puts a tag formatter's filter and a sort string into a query's
 * placeholders, runs it and returns its rows. It also checks that a query that fails yields null.
 * Each case is read back through the titles helper, which collects the first column of every row.
 */
package com.allevan.android.goevent.goframework.sqlite;

import android.app.Application;
import android.database.Cursor;

import com.allevan.android.goevent.goframework.manager.GOTagManager;
import com.allevan.android.goevent.goframework.tag.filtered.ListFilteredTagFormatter;
import com.allevan.android.goevent.goframework.tag.restricted.ListRestrictedTagFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class GOSQLiteCursorLoaderTest {

    /**
     * Both placeholders must be replaced before the SQL is valid; the object_type = 0 clause
     * narrows the rows to the three shows the assertions count.
     */
    private static final String EVENT_SHOWS = "SELECT ShowsExtended.object_title AS Title FROM ShowsExtended "
            + "WHERE ShowsExtended.object_type = 0 ##TAG_FILTER## ORDER BY ##SORT_ORDER##";

    /**
     * Expects a non-null cursor, so the failing-query case is checked directly at the end instead
     * of through this helper.
     */
    private static List<String> titles(GOSQLiteCursorLoader loader) {
        List<String> titles = new ArrayList<>();
        // Try-with-resources closes the cursor even when reading a row throws.
        try (Cursor cursor = loader.loadInBackground()) {
            while (cursor.moveToNext()) {
                titles.add(cursor.getString(0));
            }
        }
        return titles;
    }

    @Test
    public void tagFilterAndSortOrderFillTheQuery() {
        Application app = RuntimeEnvironment.getApplication();
        // Kept to Workshop (tag 5) shows.
        assertEquals(Arrays.asList("Sunday Brunch Session", "Drum Workshop"), titles(new GOSQLiteCursorLoader(app, EVENT_SHOWS,
                new ListRestrictedTagFormatter(app, null, new int[]{5}, 1, 51300), true, "Title DESC", null)));

        // Every show tag offered, none picked: no filter; then Family (6) picked.
        ListFilteredTagFormatter filter = new ListFilteredTagFormatter(app, null, null, 1, 51300, false);
        // With every show tag offered and none picked, no filter is applied, so all three shows
        // come back.
        assertEquals(3, titles(new GOSQLiteCursorLoader(app, EVENT_SHOWS, filter, true, "Title", null)).size());
        // Picking tag 6 of type 1 on the same formatter narrows the next loader's query to the two
        // Family shows, sorted by title.
        filter.setCurrentTag(GOTagManager.from(app).getTag(1, 6));
        assertEquals(Arrays.asList("Kids Disco", "Sunday Brunch Session"), titles(new GOSQLiteCursorLoader(app, EVENT_SHOWS, filter, true, "Title", null)));

        // Without a formatter the placeholder goes; a failed query gives null.
        assertEquals(3, titles(new GOSQLiteCursorLoader(app, EVENT_SHOWS, "Title", null)).size());
        // This constructor takes no formatter and no sort order; the missing table makes the query
        // fail.
        assertNull(new GOSQLiteCursorLoader(app, "SELECT title FROM Nowhere", null).loadInBackground());
    }
}
