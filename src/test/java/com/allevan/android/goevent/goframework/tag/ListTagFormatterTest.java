/*
 * Checks how tag formatters choose a row's colour from the cursor's comma-separated Tags column.
 * The basic formatter takes the first coloured tag. The filtered formatter takes the tag currently
 * picked, and gives 0 for a row without tags.
 */
package com.allevan.android.goevent.goframework.tag;

import android.app.Application;
import android.database.MatrixCursor;
import android.graphics.Color;

import com.allevan.android.goevent.goframework.manager.GOTagManager;
import com.allevan.android.goevent.goframework.tag.basic.ListCellBasicTagFormatter;
import com.allevan.android.goevent.goframework.tag.filtered.ListFilteredTagFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ListTagFormatterTest {

    @Test
    public void rowColourIsThePickedTagsElseTheFirstColouredTag() {
        Application app = RuntimeEnvironment.getApplication();
        // These are the two columns the formatters read from the current row.
        MatrixCursor rows = new MatrixCursor(new String[]{"Tags", "TagType"});
        rows.addRow(new Object[]{"1,3", 1});
        // A row with null tags, reached at the last assertion to check the 0 result.
        rows.addRow(new Object[]{null, 1});
        rows.moveToFirst();
        assertEquals(Color.parseColor("#E53935"), new ListCellBasicTagFormatter().getTagColorForCurrentItem(app, rows));

        // With these arguments only one tag ends up in the formatter's list, as the next line
        // checks.
        ListFilteredTagFormatter filter = new ListFilteredTagFormatter(app, null, new int[]{3, 6}, new int[]{6}, 1, 51300, false);
        assertEquals(1, filter.getTagList().size());
        filter.setCurrentTag(GOTagManager.from(app).getTag(1, 3));
        assertEquals(Color.parseColor("#D81B60"), filter.getTagColorForCurrentItem(app, rows));
        rows.moveToNext();
        // The second row has no tags, so no colour is found and 0 is returned.
        assertEquals(0, filter.getTagColorForCurrentItem(app, rows));
    }
}
