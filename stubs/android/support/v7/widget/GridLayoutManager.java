// Stand-in for recyclerview-v7's GridLayoutManager (not served): vertical rows of spanCount equal columns; a
// row of n spans gets n/spanCount of the width, and a row breaks where the next row's spans no longer fit.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class GridLayoutManager extends RecyclerView.LayoutManager {

    private final int spanCount;
    private SpanSizeLookup spanSizeLookup = new SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            return 1;
        }
    };
    private int[] lefts = new int[0];
    private int[] tops = new int[0];

    public GridLayoutManager(Context context, int spanCount) {
        // A span count below 1 is not rejected here, and measuring then divides by zero, unlike
        // the support library, whose constructor throws IllegalArgumentException.
        this.spanCount = spanCount;
    }

    public void setSpanSizeLookup(SpanSizeLookup spanSizeLookup) {
        this.spanSizeLookup = spanSizeLookup;
    }

    @Override
    int measureChildren(RecyclerView parent, int width) {
        int count = parent.getChildCount();
        lefts = new int[count];
        tops = new int[count];
        int top = 0;
        int rowStart = 0;
        int usedSpans = 0;
        for (int i = 0; i < count; i++) {
            // A span size above spanCount is cut down to fit, unlike the support library, which
            // throws IllegalArgumentException for such an item.
            int span = Math.max(0, Math.min(spanSizeLookup.getSpanSize(i), spanCount));
            if (usedSpans + span > spanCount) {
                top += finishRow(parent, rowStart, i);
                rowStart = i;
                usedSpans = 0;
            }
            View child = parent.getChildAt(i);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            int left = width * usedSpans / spanCount;
            int right = width * (usedSpans + span) / spanCount;
            lefts[i] = left + lp.leftMargin;
            tops[i] = top + lp.topMargin;
            int childWidth = Math.max(0, right - left - lp.leftMargin - lp.rightMargin);
            child.measure(View.MeasureSpec.makeMeasureSpec(childWidth, View.MeasureSpec.EXACTLY),
                    lp.height >= 0 ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
                            : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            usedSpans += span;
        }
        return top + finishRow(parent, rowStart, count);
    }

    // Returns the row's height (its tallest child); children that match the parent's height fill it.
    private int finishRow(RecyclerView parent, int from, int to) {
        int rowHeight = 0;
        for (int i = from; i < to; i++) {
            View child = parent.getChildAt(i);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        for (int i = from; i < to; i++) {
            View child = parent.getChildAt(i);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                child.measure(View.MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(rowHeight - lp.topMargin - lp.bottomMargin,
                                View.MeasureSpec.EXACTLY));
            }
        }
        return rowHeight;
    }

    @Override
    void layoutChildren(RecyclerView parent, int left, int top) {
        for (int i = 0; i < Math.min(parent.getChildCount(), lefts.length); i++) {
            View child = parent.getChildAt(i);
            child.layout(left + lefts[i], top + tops[i],
                    left + lefts[i] + child.getMeasuredWidth(), top + tops[i] + child.getMeasuredHeight());
        }
    }

    public static abstract class SpanSizeLookup {

        public abstract int getSpanSize(int position);
    }
}
