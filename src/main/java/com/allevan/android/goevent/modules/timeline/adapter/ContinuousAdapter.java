package com.allevan.android.goevent.modules.timeline.adapter;

import android.app.Activity;
import android.view.View;

import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.modules.timeline.TimelineView;
import com.allevan.android.goevent.modules.timeline.ViewDresser;
import com.allevan.android.goevent.modules.timeline.layout.AbsContinuousLayout;
import com.allevan.android.goevent.modules.timeline.layout.ContinuousLayout;

import java.util.Date;
import java.util.List;

/**
 * Content whose items (Timed) lie on a continuous time axis from rangeStart to rangeEnd. Both are
 * times of day as GCCursor.getTime gives them (a time on 1970-01-01, later than a day past
 * midnight), rangeStart on the day firstShowDate and rangeEnd on the day lastShowDate.
 */
public class ContinuousAdapter extends AbsContentAdapter {

    /**
     * An item of the time axis: its start as a time of day in milliseconds (GCCursor.getTime),
     * and its duration.
     */
    public interface Timed {

        long getDuration();

        long getTimeStart();
    }

    private final Date rangeStart;
    private final Date rangeEnd;
    private final Date firstShowDate;
    private final Date lastShowDate;

    public ContinuousAdapter(Activity activity, int layoutRes, ViewDresser.ContentDresser dresser, List<List<Object>> content,
                             Date rangeStart, Date rangeEnd, Date firstShowDate, Date lastShowDate,
                             View.OnClickListener clickListener) {
        super(activity, layoutRes, dresser, content, clickListener);
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.firstShowDate = firstShowDate;
        this.lastShowDate = lastShowDate;
    }

    /**
     * Time of day the axis begins at; null when there is nothing to show.
     */
    public Date getBeginTime() {
        return rangeStart;
    }

    public Date getEndTime() {
        return rangeEnd;
    }

    /**
     * The moment the axis begins at (epoch ms); Long.MAX_VALUE when there is nothing to show.
     */
    public long getBeginDateTime() {
        if (rangeStart == null) {
            // A sentinel that loses to any real begin when taking a minimum.
            return Long.MAX_VALUE;
        }
        // Moves firstShowDate back by its getDayMilliseconds, then forward by rangeStart. E.g. a
        // firstShowDate at 15:00 with rangeStart at 18:00 gives 18:00 on that day.
        return firstShowDate.getTime() + rangeStart.getTime() - GCDateUtils.getDayMilliseconds(firstShowDate);
    }

    /**
     * The moment the axis ends at (epoch ms); Long.MIN_VALUE when there is nothing to show.
     */
    public long getEndDateTime() {
        // Tested on rangeStart, as in getBeginDateTime. rangeEnd is used unchecked below, so it
        // must be set whenever rangeStart is.
        if (rangeStart == null) {
            return Long.MIN_VALUE;
        }
        // Unlike the begin, rangeEnd goes through getDayMilliseconds before it is added to
        // lastShowDate's day.
        return lastShowDate.getTime() + GCDateUtils.getDayMilliseconds(rangeEnd) - GCDateUtils.getDayMilliseconds(lastShowDate);
    }

    @Override
    public AbsContinuousLayout createLayout(TimelineView.Sizes sizes) {
        return new ContinuousLayout(this, sizes);
    }
}
