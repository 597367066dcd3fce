package com.allevan.android.goevent.modules.timeline.layout;

import android.graphics.Rect;

import com.allevan.android.goevent.modules.timeline.CompoundIndex;
import com.allevan.android.goevent.modules.timeline.adapter.AbsContentAdapter;
import com.allevan.android.goevent.modules.timeline.adapter.ContinuousAdapter;

/**
 * Places the cells of a ContinuousAdapter: horizontally by time, one pixel per
 * getMillisecondPerPixel() ms from the axis begin, plus a leading pixel and one pixel per whole
 * hour (the lines between the hour columns); vertically as the subclass lays out the rows.
 */
public abstract class AbsContinuousLayout {

    private static final long HOUR = 60 * 60 * 1000;

    private final ContinuousAdapter adapter;
    private final long millisecondPerPixel;

    protected AbsContinuousLayout(ContinuousAdapter adapter, long millisecondPerPixel) {
        this.adapter = adapter;
        this.millisecondPerPixel = millisecondPerPixel;
    }

    public long getMillisecondPerPixel() {
        return millisecondPerPixel;
    }

    public AbsContentAdapter getAdapter() {
        return adapter;
    }

    /**
     * The x of a time given in ms from the axis begin.
     */
    public int getPosition(long time) {
        // Adds one pixel per whole hour passed, for the grid lines. E.g. at 36000 ms per pixel
        // (100 px per hour), 90 minutes gives 1 + 150 + 1 = 152.
        return (int) (1 + time / millisecondPerPixel + time / HOUR);
    }

    /**
     * Width of the content: the axis up to the end of the hour it ends in.
     */
    public int getWidth() {
        if (adapter.getBeginTime() == null) {
            return 0;
        }
        // Rounds the span up to whole hours. E.g. 18:00 to 20:30 gives 3 hours, so at 100 px per
        // hour the width is 1 + 300 + 3 = 304.
        long hours = (adapter.getEndTime().getTime() - adapter.getBeginTime().getTime() + HOUR - 1) / HOUR;
        return getPosition(hours * HOUR);
    }

    /**
     * The frame of the cell at position in the content, from its start time to its end.
     */
    public Rect getFrame(CompoundIndex position) {
        ContinuousAdapter.Timed item = (ContinuousAdapter.Timed) adapter.getItem(position);
        // getBeginTime() is used unchecked, so frames may only be asked for when the axis has a
        // begin.
        long start = item.getTimeStart() - adapter.getBeginTime().getTime();
        return new Rect(getPosition(start), getRowTop(position.index),
                getPosition(start + item.getDuration()) - 1, getRowBottom(position.index));
    }

    protected abstract int getRowTop(int row);

    protected abstract int getRowBottom(int row);

    /**
     * Height of the content.
     */
    public abstract int getHeight();
}
