/*
 * Carries a day header's text; its model type makes the grid give it the day header view.
 */
package com.allevan.android.goevent.modules.base.discover.models;

import com.allevan.android.goevent.modules.base.discover.DiscoverAdapter;

/**
 * The header of a day's shows.
 */
public class DailyHeaderModel extends Model {

    public String text;

    @Override
    public int getModelType() {
        return DiscoverAdapter.DAILY_HEADER_TYPE;
    }
}
