/*
 * Shows a horizontally scrolling timeline with a vertical current-time marker drawn over it.
 * setComponents builds the marker, then reads the pixel scale and the content adapter from the
 * content layout. Once the calendar is laid out, displayVerticalTimeLine places the marker and
 * starts a repeating tick on tickHandler that keeps moving it. onStop cancels the tick, while
 * onResume and onAttachedToWindow show the marker again once layout has happened. Every position
 * comes from getTimeLinePosition, which turns a time of day, measured from the adapter's begin
 * time, into pixels.
 */
package com.allevan.android.goevent.modules.timeline;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.modules.timeline.adapter.AbsContentAdapter;
import com.allevan.android.goevent.modules.timeline.adapter.ContinuousAdapter;
import com.allevan.android.goevent.modules.timeline.adapter.HeaderAdapter;

import java.util.Date;

public class ContinuousCalendarView extends TimelineView {

    private ContinuousAdapter continuousAdapter;

    private TimeLineWhatson whatsonLine;
    private long millisecondsPerPixel;

    private Handler tickHandler = new Handler();

    public ContinuousCalendarView(final Context context) {
        super(context);
    }


    @Override
    public void setComponents(HeaderAdapter columnAdapter, HeaderAdapter rowAdapter, AbsContentAdapter contentAdapter) {
        // whatsonLine must exist before addHeaderViews runs, since that method adds it to this
        // view, and mContentView must already be set for init. The marker stays invisible until a
        // position is known.
        whatsonLine = (TimeLineWhatson) LayoutInflater.from(getContext()).inflate(R.layout.timeline_whatson, this,
                false);
        whatsonLine.init(mContentView);
        whatsonLine.setVisibility(INVISIBLE);
        whatsonLine.forceLayout();
        whatsonLine.requestLayout();
        this.mScrollManager.addScrollClient(whatsonLine);
        super.setComponents(columnAdapter, rowAdapter, contentAdapter);
        // These values are read from the content layout only after super.setComponents has run.
        // millisecondsPerPixel also sets the tick interval.
        millisecondsPerPixel = mContentView.getLayout().getMillisecondPerPixel();
        continuousAdapter = (ContinuousAdapter) mContentView.getLayout().getAdapter();
    }


    @Override
    protected void onCalendarLaidOut() {
        super.onCalendarLaidOut();
        displayVerticalTimeLine();
    }


    public void displayVerticalTimeLine() {
        Date now = new Date();
        // Outside the adapter's begin and end date-times the marker is removed from layout, and no
        // tick is scheduled.
        if(now.getTime() < continuousAdapter.getBeginDateTime() || now.getTime() > continuousAdapter.getEndDateTime()) {
            whatsonLine.setVisibility(GONE);
            return;
        }
        long firstTime = continuousAdapter.getBeginTime().getTime();
        long nowTime = GCDateUtils.getDayMilliseconds(now);
        // Day milliseconds restart at midnight, so a time earlier than the begin time is taken as
        // the next day. For example, with a begin time of 20:00 and now at 01:00, the value
        // becomes 25 hours.
        if(nowTime < firstTime) {
            nowTime += 1000 * 60 * 60 * 24;
        }
        whatsonLine.setVisibility(VISIBLE);
        int nowPosition = getTimeLinePosition(nowTime, firstTime);
        whatsonLine.setTimeLinePosition(nowPosition,  GCDateUtils.formatDate(getContext(), GCDateUtils.DateFormat.HHmm, now));
        whatsonLine.invalidate();
        // Each call posts one more tick, and ticks then reschedule themselves through
        // tickRunnable.
        scheduleTimeLineTick();
    }


    @Override
    public void scrollTo(int whatsonPosition, int rowToScrollTo) {
        int top;
        // A row of -1 keeps the current vertical scroll; any other row scrolls to that row's top.
        // Horizontally, half the content view's width is subtracted so the position ends up
        // centered.
        if(rowToScrollTo == -1) {
            top = mContentView.getScrollY();
        } else {
            top = mSizes.getRowPositionBegin(rowToScrollTo);
        }
        mContentView.smoothScrollTo(whatsonPosition - mContentView.getMeasuredWidth() / 2, top);
    }


    public int getTimeLinePosition(long nowTime, long firstTime) {
        // The result is one pixel, plus elapsed milliseconds divided by millisecondsPerPixel, plus
        // one pixel per whole elapsed hour. With 60000 ms per pixel and 90 minutes elapsed: 1 + 90
        // + 1 = 92. Both divisions truncate.
        return (int) (1 + ((nowTime - firstTime) / millisecondsPerPixel) + (nowTime - firstTime) / (1000 * 60 * 60));
    }


    /**
     * Repeats the positioning step of displayVerticalTimeLine, without its range check or any
     * visibility change.
     */
    public void onTimeLineTick() {
        long firstTime = continuousAdapter.getBeginTime().getTime();
        Date now = new Date();
        long nowTime = GCDateUtils.getDayMilliseconds(now);
        if(nowTime < firstTime) {
            nowTime += 1000 * 60 * 60 * 24;
        }
        int nowPosition = getTimeLinePosition(nowTime, firstTime);
        whatsonLine.setTimeLinePosition(nowPosition, GCDateUtils.formatDate(getContext(), GCDateUtils.DateFormat.HHmm, now));
    }


    @Override
    protected void addHeaderViews() {
        addColumnView();
        // Added after the column headers and before the row headers and now button, so it draws
        // above the former and beneath the latter.
        addView(whatsonLine);
        addRowView();
        addNowButton();
    }


    // Stop the currentTime loop
    @Override
    public void onStop() {
        super.onStop();
        // Removes every pending tick, so the loop stays stopped until displayVerticalTimeLine
        // posts again.
        tickHandler.removeCallbacks(tickRunnable);
    }


    // Restart the currentTime loop
    @Override
    public void onResume() {
        // Only restarts after the calendar has been laid out; before that, onCalendarLaidOut does
        // the first display.
        if (mLaidOut) {
            displayVerticalTimeLine();
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mLaidOut) {
            displayVerticalTimeLine();
        }
    }


    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            onTimeLineTick();
            scheduleTimeLineTick();
        }
    };


    private void scheduleTimeLineTick() {
        // The delay equals millisecondsPerPixel, so the marker is repositioned about once for each
        // pixel of time that passes.
        tickHandler.postDelayed(tickRunnable, millisecondsPerPixel);
    }
}
