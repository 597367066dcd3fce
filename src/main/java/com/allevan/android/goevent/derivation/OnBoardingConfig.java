package com.allevan.android.goevent.derivation;

/**
 * Per-build switch of the onboarding shown at first start (OnBoardingHelper lists its steps).
 */
public class OnBoardingConfig {

    public static boolean isEnabled() {
        return true;
    }
}
