/*
 * Holds one child per adapter cell and places each from the adapter's layout. Each child's view id
 * packs its CompoundIndex, and onMeasure and onLayout decode it to look up the child's frame.
 * Every scroll path (a drag, smoothScrollTo, onSynchronizedScroll and the re-clamp after layout)
 * ends in scrollTo, which keeps the position inside the layout's size. onScrollChanged then
 * reports each change to the listener as a delta. setAdapter must run before the first measure,
 * since onMeasure and onLayout use layout without a null check.
 */
package com.allevan.android.goevent.modules.timeline;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.allevan.android.goevent.gcframework.util.GCScrollListener;
import com.allevan.android.goevent.gcframework.util.GCScrollNotifier;
import com.allevan.android.goevent.modules.timeline.adapter.AbsContentAdapter;
import com.allevan.android.goevent.modules.timeline.layout.AbsContinuousLayout;

/**
 * The scrolling content of the timeline: every cell of the adapter, placed by the adapter's
 * layout. It scrolls both ways under a drag, within the content, and tells its scroll listener of
 * every scroll.
 */
public class ContentView extends android.view.ViewGroup implements GCScrollNotifier {

    private AbsContinuousLayout layout;
    private GCScrollListener scrollListener;
    private ValueAnimator scrollAnimator;
    private final int touchSlop;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public ContentView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(AbsContentAdapter adapter, TimelineView.Sizes sizes) {
        // The layout is created before the children are added, so it matches the adapter whose
        // cells follow.
        layout = adapter.createLayout(sizes);
        removeAllViews();
        for (int row = 0; row < adapter.getRowCount(); row++) {
            for (int inner = 0; inner < adapter.getInnerCount(row); inner++) {
                // The adapter's view must carry CompoundIndex.toInt() as its id, or measuring
                // looks up the wrong frame.
                addView(adapter.getView(new CompoundIndex(row, inner), this));
            }
        }
    }

    public AbsContinuousLayout getLayout() {
        return layout;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes exactly the offered size, whatever the spec mode. The content itself is larger and
        // scrolls.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        CompoundIndex position = new CompoundIndex();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            position.fromInt(child.getId());
            Rect frame = layout.getFrame(position);
            // A negative frame width is measured as 0, while the height is passed as given.
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, frame.width()), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(frame.height(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        CompoundIndex position = new CompoundIndex();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            position.fromInt(child.getId());
            Rect frame = layout.getFrame(position);
            // The right edge comes from the measured width (at least 0). The bottom comes straight
            // from the frame.
            child.layout(frame.left, frame.top, frame.left + child.getMeasuredWidth(), frame.bottom);
        }
        // Re-clamps the current scroll, since the content or the view size may have changed.
        scrollTo(getScrollX(), getScrollY());
    }

    /**
     * Scrolls to (x, y), kept within the content.
     */
    @Override
    public void scrollTo(int x, int y) {
        if (layout != null) {
            // For example, a layout width of 2000 and a view width of 500 keep x in 0..1500.
            // Content narrower than the view gives a negative bound, and max then pins x to 0.
            x = Math.max(0, Math.min(x, layout.getWidth() - getWidth()));
            y = Math.max(0, Math.min(y, layout.getHeight() - getHeight()));
        }
        super.scrollTo(x, y);
    }

    /**
     * Scrolls to (x, y) in an animation.
     */
    public void smoothScrollTo(final int x, final int y) {
        if (scrollAnimator != null) {
            // Cancelling first keeps two animations from writing the scroll in turn.
            scrollAnimator.cancel();
        }
        final int fromX = getScrollX();
        final int fromY = getScrollY();
        scrollAnimator = ValueAnimator.ofFloat(0, 1);
        scrollAnimator.setDuration(300);
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                // For example, fromX 100, x 400 and fraction 0.5 scroll to 250. Each step is still
                // clamped by scrollTo, so an unreachable target stops at the edge.
                scrollTo(fromX + Math.round((x - fromX) * fraction), fromY + Math.round((y - fromY) * fraction));
            }
        });
        scrollAnimator.start();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            // Deltas are measured after clamping, so a scroll blocked at the edge reports nothing.
            scrollListener.onScroll(this, l - oldl, t - oldt);
        }
    }

    // A drag past the touch slop is taken from the cells and scrolls the content.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = ev.getX();
            lastY = ev.getY();
            // Each new gesture starts undecided, and the cells get it until movement passes the
            // slop.
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.hypot(ev.getX() - lastX, ev.getY() - lastY) > touchSlop) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // The content moves against the finger: a finger moving 10 px left scrolls 10 px
            // right. The int cast drops fractions of a pixel.
            scrollBy((int) (lastX - ev.getX()), (int) (lastY - ev.getY()));
        } else if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
            // Up and cancel end the drag, and the next down is judged afresh in
            // onInterceptTouchEvent.
            dragging = false;
        }
        // The origin is updated on every event, so each move scrolls by the step since the last
        // one.
        lastX = ev.getX();
        lastY = ev.getY();
        return true;
    }

    @Override
    public void setScrollListener(GCScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    public void onSynchronizedScroll(int dx, int dy) {
        // Goes through scrollTo, so it is clamped. It also triggers onScrollChanged, which
        // notifies this view's own listener.
        scrollBy(dx, dy);
    }
}
