package com.allevan.android.goevent.modules.timeline.layout;

import com.allevan.android.goevent.modules.timeline.TimelineView;
import com.allevan.android.goevent.modules.timeline.adapter.ContinuousAdapter;

/**
 * Continuous layout with the rows of the timeline's row headers: one hour takes a column width,
 * each row a row height.
 */
public class ContinuousLayout extends AbsContinuousLayout {

    private final ContinuousAdapter adapter;
    private final TimelineView.Sizes sizes;

    public ContinuousLayout(ContinuousAdapter adapter, TimelineView.Sizes sizes) {
        // Whole ms per pixel, so an hour spans columnWidth pixels. E.g. 100 px gives 36000. A
        // width that does not divide 3600000 is rounded down.
        super(adapter, 60 * 60 * 1000 / sizes.getColumnWidth());
        this.adapter = adapter;
        this.sizes = sizes;
    }

    @Override
    protected int getRowTop(int row) {
        return sizes.getRowPositionBegin(row);
    }

    @Override
    protected int getRowBottom(int row) {
        return sizes.getRowPositionBegin(row) + sizes.getRowHeight();
    }

    @Override
    public int getHeight() {
        // Top of the row after the last one: all the rows plus their leading and separating
        // pixels.
        return sizes.getRowPositionBegin(adapter.getRowCount());
    }
}
