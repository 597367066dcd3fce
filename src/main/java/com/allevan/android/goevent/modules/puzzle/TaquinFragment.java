package com.allevan.android.goevent.modules.puzzle;

import com.allevan.android.goevent.goframework.GOFragment;

/**
 * The sliding puzzle screen. The app names it only among the screens without the bottom player; it has no content.
 */
public class TaquinFragment extends GOFragment {

    @Override
    public String getMetricsViewName() {
        // The name this screen is reported under in the metrics.
        return "/puzzle";
    }
}
