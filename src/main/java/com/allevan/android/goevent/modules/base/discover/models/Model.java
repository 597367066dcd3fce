package com.allevan.android.goevent.modules.base.discover.models;

/**
 * An item of the Discover grid.
 */
public abstract class Model {

    /**
     * The item's stable id in the grid.
     */
    public long internalId;

    /**
     * The item's view type: DiscoverAdapter.DAILY_HEADER_TYPE, CELL_TYPE or FESTIVAL_HEADER_TYPE.
     */
    public abstract int getModelType();
}
