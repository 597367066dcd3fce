// Stand-in for EnhancedListView (de.timroes.android.listview, not served): a ListView whose rows can be swiped
// away once a dismiss callback is set. The row follows a horizontal drag; released after more than half the
// row's width, the callback gets the row's position in the adapter. No undo is offered.
package de.timroes.android.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class EnhancedListView extends ListView {

    public interface OnDismissCallback {
        Undoable onDismiss(EnhancedListView listView, int position);
    }

    // What a dismissal may hand back to undo it; this stand-in shows no undo, so none is kept.
    public static abstract class Undoable {
    }

    private OnDismissCallback dismissCallback;
    private final int touchSlop;
    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;
    private View swipedRow;

    public EnhancedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Swiping starts once a callback is set here, while the library also needs
     * enableSwipeToDismiss.
     */
    public void setDismissCallback(OnDismissCallback dismissCallback) {
        this.dismissCallback = dismissCallback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dismissCallback == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                int position = pointToPosition((int) downX, (int) downY);
                // Header and footer rows are not swiped.
                boolean isRow = position >= getHeaderViewsCount() && position < getCount() - getFooterViewsCount();
                downPosition = isRow ? position : INVALID_POSITION;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (swipedRow == null && downPosition != INVALID_POSITION && Math.abs(dx) > touchSlop
                        && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    swipedRow = getChildAt(downPosition - getFirstVisiblePosition());
                    // The list drops its own press and scroll handling of this gesture.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (swipedRow != null) {
                    swipedRow.setTranslationX(dx);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swipedRow != null) {
                    View row = swipedRow;
                    swipedRow = null;
                    row.setTranslationX(0);
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP
                            && Math.abs(ev.getX() - downX) > row.getWidth() / 2f) {
                        // The row is already snapped back here, while the library animates it out
                        // and collapses it first.
                        dismissCallback.onDismiss(this, downPosition - getHeaderViewsCount());
                    }
                    downPosition = INVALID_POSITION;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
