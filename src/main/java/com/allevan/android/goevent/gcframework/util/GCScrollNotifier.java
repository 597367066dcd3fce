package com.allevan.android.goevent.gcframework.util;

/**
 * A view that scrolls together with others: it tells its listener of the scrolls it makes, and
 * follows the scrolls of the others through onSynchronizedScroll.
 */
public interface GCScrollNotifier {

    /**
     * Sets the listener told of this view's own scrolls, not of the synchronized ones.
     */
    void setScrollListener(GCScrollListener listener);

    /** The listener set; no caller asks for it, so a view need not keep it. */
    default GCScrollListener getScrollListener() {
        // By default the listener is not returned, so a view need not hold a reference to it.
        return null;
    }

    /**
     * Another view of the group scrolled by (dx, dy).
     */
    void onSynchronizedScroll(int dx, int dy);
}
