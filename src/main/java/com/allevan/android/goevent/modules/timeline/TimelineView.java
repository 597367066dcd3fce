/*
 * Lays out a grid as four regions inside one ViewGroup: the day label in the top-left corner, the
 * column headers to its right, the row headers below it and the content in the rest. setComponents
 * must run before the grid shows anything. It builds the two HeaderViews from their adapters,
 * hands the content adapter and mSizes to mContentView, and registers all three with
 * mScrollManager, so that a scroll of one moves the others along the matching axis. Header cells
 * are placed through Sizes so they line up with the content's cells, with one-pixel gaps between
 * them.
 */
package com.allevan.android.goevent.modules.timeline;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.gcframework.util.GCScrollListener;
import com.allevan.android.goevent.gcframework.util.GCScrollNotifier;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.modules.timeline.adapter.AbsContentAdapter;
import com.allevan.android.goevent.modules.timeline.adapter.HeaderAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A calendar grid: column headers along the top, row headers down the left, the content under
 * both and, in the corner, the day. The content scrolls both ways; the column headers follow its
 * horizontal scroll and the row headers its vertical scroll, through mScrollManager. Views other
 * than these four that a subclass adds cover the whole calendar.
 */
public class TimelineView extends ViewGroup {

    /**
     * Created once in the constructor and reused by every setComponents call, unlike the header
     * views, which are rebuilt each time.
     */
    protected ContentView mContentView;
    protected ScrollManager mScrollManager = new ScrollManager();
    /**
     * Read once from resources; the header views and the content both place their cells from it,
     * so their positions match.
     */
    protected Sizes mSizes;
    /**
     * True once the calendar has been laid out with its components.
     */
    protected boolean mLaidOut;

    private HeaderView columnView;
    private HeaderView rowView;
    private final TextView nowButton;

    public TimelineView(Context context) {
        super(context);
        // Sizes must exist before any measure, since onMeasure reads the header width and height
        // from it.
        mSizes = new Sizes(getResources());
        GOColorManager colors = GOColorManager.from(context);
        mContentView = new ContentView(context);
        mContentView.setBackgroundColor(colors.getColor("application_general_background"));
        nowButton = new TextView(context);
        nowButton.setGravity(Gravity.CENTER);
        nowButton.setTextColor(colors.getColor("timeline_content_title"));
        nowButton.setBackgroundColor(colors.getColor("timeline_cell_background"));
        // Shows between the header cells, as grid lines.
        setBackgroundColor(colors.getColor("timeline_cell_border"));
    }

    /**
     * Drops the previous children first. Resetting mLaidOut makes the next onLayout call
     * onCalendarLaidOut again for the new components.
     */
    public void setComponents(HeaderAdapter columnAdapter, HeaderAdapter rowAdapter, AbsContentAdapter contentAdapter) {
        removeAllViews();
        columnView = new HeaderView(getContext(), columnAdapter, true);
        rowView = new HeaderView(getContext(), rowAdapter, false);
        mContentView.setAdapter(contentAdapter, mSizes);
        mScrollManager.addScrollClient(mContentView);
        mScrollManager.addScrollClient(columnView);
        mScrollManager.addScrollClient(rowView);
        // The content is added before the headers so that the header views and the day label draw
        // above it.
        addView(mContentView);
        addHeaderViews();
        mLaidOut = false;
        requestLayout();
    }

    /**
     * Subclasses can override these three hooks to change or drop a view; any other view they add
     * is sized by onMeasure and onLayout to the whole calendar.
     */
    protected void addHeaderViews() {
        addColumnView();
        addRowView();
        addNowButton();
    }

    protected void addColumnView() {
        addView(columnView);
    }

    protected void addRowView() {
        addView(rowView);
    }

    protected void addNowButton() {
        addView(nowButton);
    }

    public void setDayDate(Date date) {
        nowButton.setText(GCDateUtils.formatDate(getContext(), GCDateUtils.DateFormat.dMMM, date));
    }

    public ContentView getContentView() {
        return mContentView;
    }

    /**
     * Called the first time the calendar is laid out with its components.
     */
    protected void onCalendarLaidOut() {
    }

    /**
     * Empty hooks that TimelineViewFragment calls when its screen resumes and stops; subclasses
     * start or stop their work here.
     */
    public void onResume() {
    }

    public void onStop() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full size of the parent's specs whatever their mode, then gives every child an
        // exact size.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Headers are clamped to the calendar's size, so a calendar narrower than rowHeaderWidth
        // gives the content a width of zero, not a negative one. For example, with a width of 1080
        // and a rowHeaderWidth of 200, the row header and the day label are 200 wide, the column
        // header and the content are 880 wide, and any other child is 1080 wide.
        int headerWidth = Math.min(width, mSizes.rowHeaderWidth);
        int headerHeight = Math.min(height, mSizes.columnHeaderHeight);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childWidth = child == rowView || child == nowButton ? headerWidth
                    : child == columnView || child == mContentView ? width - headerWidth : width;
            int childHeight = child == columnView || child == nowButton ? headerHeight
                    : child == rowView || child == mContentView ? height - headerHeight : height;
            child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Headers and content sit flush to the right and bottom edges. With a 1080-wide
            // calendar and an 880-wide content, the content's left edge is 200, right after the
            // row header. The day label and any extra child sit at 0,0.
            int left = child == columnView || child == mContentView ? getWidth() - child.getMeasuredWidth() : 0;
            int top = child == rowView || child == mContentView ? getHeight() - child.getMeasuredHeight() : 0;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
        // columnView is null until setComponents runs, so a layout pass before then does not use
        // up the single onCalendarLaidOut call.
        if (!mLaidOut && columnView != null) {
            mLaidOut = true;
            onCalendarLaidOut();
        }
    }

    /**
     * Sizes of the grid: an hour column and a row are separated from the next by one pixel, and
     * the first begins after one pixel.
     */
    public static class Sizes {

        private final int columnWidth;
        private final int rowHeight;
        private final int columnHeaderHeight;
        private final int rowHeaderWidth;

        Sizes(Resources resources) {
            columnWidth = resources.getDimensionPixelSize(R.dimen.timeline_column_width);
            rowHeight = resources.getDimensionPixelSize(R.dimen.timeline_row_height);
            columnHeaderHeight = resources.getDimensionPixelSize(R.dimen.timeline_column_header_height);
            rowHeaderWidth = resources.getDimensionPixelSize(R.dimen.timeline_row_header_width);
        }

        public int getColumnWidth() {
            return columnWidth;
        }

        public int getRowHeight() {
            return rowHeight;
        }

        /**
         * Column i starts after the leading line and i columns of width plus one line each. With a
         * 100 px column width, column 2 begins at 1 + 2 * 101 = 203.
         */
        public int getColumnPositionBegin(int column) {
            return 1 + column * (columnWidth + 1);
        }

        public int getRowPositionBegin(int row) {
            // The same spacing as columns: with a 40 px row height, row 3 begins at 1 + 3 * 41 =
            // 124.
            return 1 + row * (rowHeight + 1);
        }
    }

    /**
     * Passes each scroll of one of its clients on to the others.
     */
    public static class ScrollManager implements GCScrollListener {

        private final List<GCScrollNotifier> clients = new ArrayList<>();

        /**
         * Registers the client and makes this manager its listener, so the client's own scrolls
         * reach onScroll.
         */
        public void addScrollClient(GCScrollNotifier client) {
            clients.add(client);
            client.setScrollListener(this);
        }

        @Override
        public void onScroll(GCScrollNotifier notifier, int dx, int dy) {
            // Skips the notifier, so a view is not moved a second time by its own scroll.
            for (GCScrollNotifier client : clients) {
                if (client != notifier) {
                    client.onSynchronizedScroll(dx, dy);
                }
            }
        }
    }

    /**
     * The headers of one axis, placed as the grid's columns or rows; follows the content's scroll
     * along its axis.
     */
    private class HeaderView extends ViewGroup implements GCScrollNotifier {

        private final boolean columns;

        /**
         * Inflates every header view once, up front; no header view is recycled.
         */
        HeaderView(Context context, HeaderAdapter adapter, boolean columns) {
            super(context);
            this.columns = columns;
            for (int i = 0; i < adapter.getCount(); i++) {
                addView(adapter.getView(i, this));
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Each column header is one column wide and as tall as the header strip; each row
            // header is as wide as the strip and one row tall.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).measure(
                        MeasureSpec.makeMeasureSpec(columns ? mSizes.columnWidth : getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(columns ? getMeasuredHeight() : mSizes.rowHeight, MeasureSpec.EXACTLY));
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Places header i where Sizes puts column or row i of the content, leaving the
                // one-pixel lines between the headers uncovered.
                int left = columns ? mSizes.getColumnPositionBegin(i) : 0;
                int top = columns ? 0 : mSizes.getRowPositionBegin(i);
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
        }

        /**
         * Ignores the listener, so a header never reports scrolls of its own and only follows the
         * other clients.
         */
        @Override
        public void setScrollListener(GCScrollListener listener) {
        }

        @Override
        public void onSynchronizedScroll(int dx, int dy) {
            // Follows only its own axis: the column headers take dx and the row headers take dy.
            scrollBy(columns ? dx : 0, columns ? 0 : dy);
        }
    }
}
