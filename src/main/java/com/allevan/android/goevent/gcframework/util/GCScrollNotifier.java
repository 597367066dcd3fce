package com.allevan.android.goevent.gcframework.util;

/**
 * A view that scrolls together with others: it tells its listener of the scrolls it makes, and
 * follows the scrolls of the others through onSynchronizedScroll.
 */
public interface GCScrollNotifier {

    void setScrollListener(GCScrollListener listener);

    GCScrollListener getScrollListener();

    /**
     * Another view of the group scrolled by (dx, dy).
     */
    void onSynchronizedScroll(int dx, int dy);
}
