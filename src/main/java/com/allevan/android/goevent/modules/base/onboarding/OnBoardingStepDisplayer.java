package com.allevan.android.goevent.modules.base.onboarding;

/**
 * Shows the onboarding steps one after the other; a step asks for the next one when it is done.
 */
public interface OnBoardingStepDisplayer {

    /**
     * Removes the current page, then shows the next one or finishes after the last.
     */
    void showNextStep();
}
