// Stand-in for recyclerview-v7's RecyclerView (not served): a ViewGroup that keeps one bound view holder per
// adapter row (every row is bound and laid out, no off-screen recycling, as the app's lists are small), lets
// its layout manager measure and place the rows, and scrolls vertically over them (scrollToPosition).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecyclerView extends ViewGroup {

    private static final long NO_ID = -1;

    private Adapter adapter;
    private LayoutManager layoutManager;
    private final ItemAnimator itemAnimator = new SimpleItemAnimator() { };
    // Holders in adapter order; child i of this view is holders.get(i).itemView.
    private final List<ViewHolder> holders = new ArrayList<>();
    private int contentHeight;
    private int pendingScrollPosition = -1;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutManager(LayoutManager layout) {
        // Unlike the library, this never throws when the manager is already attached to another
        // view; a GridLayoutManager keeps one set of row positions, so sharing one mixes them.
        layoutManager = layout;
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.observers.remove(this);
        }
        this.adapter = adapter;
        holders.clear();
        removeAllViews();
        if (adapter != null) {
            adapter.observers.add(this);
            rebindAll();
        }
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        // A size hint only: this stand-in measures its rows again after every change anyway.
    }

    public ItemAnimator getItemAnimator() {
        return itemAnimator;
    }

    public void scrollToPosition(int position) {
        pendingScrollPosition = position;
        if (!isLayoutRequested()) {
            applyPendingScroll();
        } else {
            requestLayout();
        }
    }

    // Rebinds every row, keeping a row's holder when its stable id is kept, else reusing holders by view type.
    @SuppressWarnings("unchecked")
    void rebindAll() {
        Map<Long, ViewHolder> byId = new HashMap<>();
        Map<Integer, ArrayDeque<ViewHolder>> byType = new HashMap<>();
        for (ViewHolder holder : holders) {
            if (adapter.hasStableIds) {
                byId.put(holder.itemId, holder);
            } else {
                byType.computeIfAbsent(holder.itemViewType, t -> new ArrayDeque<>()).add(holder);
            }
        }
        holders.clear();
        removeAllViews();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            int type = adapter.getItemViewType(position);
            ViewHolder holder = adapter.hasStableIds ? byId.remove(adapter.getItemId(position))
                    : byType.containsKey(type) ? byType.get(type).poll() : null;
            if (holder == null || holder.itemViewType != type) {
                holder = adapter.onCreateViewHolder(this, type);
            }
            bind(holder, position, type);
            holders.add(holder);
            addView(holder.itemView);
        }
    }

    @SuppressWarnings("unchecked")
    void rebindItem(int position) {
        if (position < 0 || position >= holders.size()) {
            return;
        }
        int type = adapter.getItemViewType(position);
        ViewHolder holder = holders.get(position);
        if (holder.itemViewType != type) {
            removeViewAt(position);
            holder = adapter.onCreateViewHolder(this, type);
            holders.set(position, holder);
            addView(holder.itemView, position);
        }
        bind(holder, position, type);
        requestLayout();
    }

    @SuppressWarnings("unchecked")
    private void bind(ViewHolder holder, int position, int type) {
        holder.itemViewType = type;
        holder.itemId = adapter.getItemId(position);
        adapter.onBindViewHolder(holder, position);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? getSuggestedMinimumWidth() : MeasureSpec.getSize(widthMeasureSpec);
        int innerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        contentHeight = layoutManager == null ? 0 : layoutManager.measureChildren(this, innerWidth);
        setMeasuredDimension(width,
                resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (layoutManager != null) {
            layoutManager.layoutChildren(this, getPaddingLeft(), getPaddingTop());
        }
        applyPendingScroll();
        scrollToClamped(getScrollY());
    }

    // Scrolls the least needed to show the row (its top when it is taller than the view).
    private void applyPendingScroll() {
        if (pendingScrollPosition < 0 || pendingScrollPosition >= holders.size()) {
            return;
        }
        View row = holders.get(pendingScrollPosition).itemView;
        pendingScrollPosition = -1;
        int visible = getHeight() - getPaddingTop() - getPaddingBottom();
        int top = row.getTop() - getPaddingTop();
        if (top < getScrollY() || row.getHeight() > visible) {
            scrollToClamped(top);
        } else if (top + row.getHeight() > getScrollY() + visible) {
            scrollToClamped(top + row.getHeight() - visible);
        }
    }

    private void scrollToClamped(int y) {
        int max = Math.max(0, computeVerticalScrollRange() - getHeight());
        scrollTo(0, Math.max(0, Math.min(y, max)));
    }

    @Override
    protected int computeVerticalScrollRange() {
        return contentHeight + getPaddingTop() + getPaddingBottom();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    public static abstract class Adapter<VH extends ViewHolder> {

        private final List<RecyclerView> observers = new ArrayList<>();
        private boolean hasStableIds;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        public void setHasStableIds(boolean hasStableIds) {
            // Unlike the library, this may be changed while views observe the adapter, without an
            // IllegalStateException; holders kept so far are then matched by the new rule on the
            // next rebind.
            this.hasStableIds = hasStableIds;
        }

        public final void notifyDataSetChanged() {
            for (RecyclerView view : new ArrayList<>(observers)) {
                view.rebindAll();
            }
        }

        public final void notifyItemChanged(int position) {
            for (RecyclerView view : new ArrayList<>(observers)) {
                view.rebindItem(position);
            }
        }
    }

    public static abstract class ViewHolder {

        public final View itemView;
        int itemViewType;
        long itemId = NO_ID;

        public ViewHolder(View itemView) {
            // Unlike the library, a null itemView is not rejected here; it fails later when the
            // view is added.
            this.itemView = itemView;
        }
    }

    // Measures and places the children of a RecyclerView, which are its rows in adapter order.
    public static abstract class LayoutManager {

        // Measures the rows for the given inner width and returns the height they take.
        abstract int measureChildren(RecyclerView parent, int width);

        // Places the measured rows, (left, top) being the content's origin.
        abstract void layoutChildren(RecyclerView parent, int left, int top);
    }

    public static abstract class ItemAnimator {

        public interface ItemAnimatorFinishedListener {
            void onAnimationsFinished();
        }

        // No item animations run in this stand-in: the listener is told at once that they are finished.
        public final boolean isRunning(ItemAnimatorFinishedListener listener) {
            if (listener != null) {
                listener.onAnimationsFinished();
            }
            return false;
        }
    }
}
