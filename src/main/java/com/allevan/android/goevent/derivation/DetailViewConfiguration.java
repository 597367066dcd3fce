package com.allevan.android.goevent.derivation;

import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.detail.GODetailFragment;

public class DetailViewConfiguration {

    /**
     * The detail screen of an object type (GOUtils.BaseType): events (0), artists (2) and venues (4) open
     * GODetailFragment, which reads GOEVENT_TYPE and GOEVENT_ID from its arguments; null for other types.
     */
    public static Class<? extends GOFragment> getDetailClassForType(int goeventType) {
        switch (goeventType) {
            case GOUtils.BaseType.EVENT:
            case GOUtils.BaseType.ARTIST:
            case GOUtils.BaseType.VENUE:
                return GODetailFragment.class;
            default:
                return null;
        }
    }
}
