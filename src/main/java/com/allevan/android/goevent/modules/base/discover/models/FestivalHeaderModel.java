/*
 * Carries the festival banner's design image name; its model type makes the grid give it the
 * banner view.
 */
package com.allevan.android.goevent.modules.base.discover.models;

import com.allevan.android.goevent.modules.base.discover.DiscoverAdapter;

/**
 * The festival banner, a design image.
 */
public class FestivalHeaderModel extends Model {

    public String imageName;

    @Override
    public int getModelType() {
        return DiscoverAdapter.FESTIVAL_HEADER_TYPE;
    }
}
