package com.allevan.android.goevent.modules.base.onboarding;

import android.content.Context;

import com.allevan.android.goevent.modules.base.onboarding.steps.FacebookOnBoardingStep;
import com.allevan.android.goevent.modules.base.onboarding.steps.LocationOnBoardingStep;
import com.allevan.android.goevent.modules.base.onboarding.steps.OnBoardingStep;

import java.util.ArrayList;
import java.util.List;

/**
 * The onboarding's steps (Facebook, then location) and whether any of them still needs its permission.
 */
public class OnBoardingHelper {

    /** The steps still needing their permission, in order; context is the activity showing them. */
    public static List<OnBoardingStep> getStepsToShow(Context context, OnBoardingStepDisplayer displayer) {
        List<OnBoardingStep> steps = new ArrayList<>();
        steps.add(new FacebookOnBoardingStep(context, displayer));
        steps.add(new LocationOnBoardingStep(context, displayer));
        // Keeps only the steps whose permission is missing, in the order Facebook then location.
        List<OnBoardingStep> toShow = new ArrayList<>();
        for (OnBoardingStep step : steps) {
            if (!step.hasPermission()) {
                toShow.add(step);
            }
        }
        return toShow;
    }

    public static boolean isOnBoardingNeeded(Context context) {
        // The steps are built with no displayer, only to ask hasPermission; they must not be
        // shown.
        return !getStepsToShow(context, null).isEmpty();
    }
}
