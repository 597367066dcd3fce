/*
 * Makes header rows span the full row of a grid with columnCount columns and each discover cell
 * take one column, reading the view type from the adapter. Any other view type gets a span of 0.
 */
package com.allevan.android.goevent.modules.base.discover;

import android.support.v7.widget.GridLayoutManager;

public class DiscoverBaseSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    private int columnCount;
    private DiscoverAdapter adapter;

    public DiscoverBaseSpanSizeLookup(DiscoverAdapter adapter, int columnCount) {
        this.adapter = adapter;
        this.columnCount = columnCount;
    }

    @Override
    public int getSpanSize(int position) {
        int viewType = adapter.getItemViewType(position);
        if (viewType == DiscoverAdapter.FESTIVAL_HEADER_TYPE || viewType == DiscoverAdapter.DAILY_HEADER_TYPE)
            return columnCount;
        else if (viewType == DiscoverAdapter.CELL_TYPE) {
            return 1;
        }
        return 0;
    }
}
