package com.allevan.android.goevent.modules.musicquiz;

import com.allevan.android.goevent.goframework.GOFragment;

/**
 * The music quiz screen. The app names it only among the screens without the bottom player; it has no content.
 */
public class QuizAudioFragment extends GOFragment {

    @Override
    public String getMetricsViewName() {
        // The name this screen is reported under in the metrics.
        return "/musicquiz";
    }
}
