package com.allevan.android.goevent.modules.base.discover;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * The Discover grid's layout: spanCount columns, each row as wide as its items' spans
 * (see DiscoverBaseSpanSizeLookup).
 */
public class DiscoverGridLayoutManager extends GridLayoutManager {

    /**
     * Each row holds spanCount span units, so an item spanning spanCount fills a row alone.
     */
    public DiscoverGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
