package com.allevan.android.goevent.gcframework.util;

/**
 * Told by a GCScrollNotifier of each scroll it makes.
 */
public interface GCScrollListener {

    /**
     * notifier is the view that scrolled; (dx, dy) is the amount it scrolled by.
     */
    void onScroll(GCScrollNotifier notifier, int dx, int dy);
}
