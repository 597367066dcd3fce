package com.allevan.android.goevent.modules.base.onboarding;

/**
 * Told when the onboarding has shown its last step.
 */
public interface OnBoardingListener {

    /**
     * Called from showNextStep once no step is left, also when no step was needed.
     */
    void onBoardingIsFinished();
}
