package com.allevan.android.goevent.modules.base.onboarding.steps;

import android.content.Context;
import android.support.annotation.NonNull;

import com.allevan.android.goevent.modules.base.onboarding.OnBoardingStepDisplayer;
import com.allevan.android.goevent.modules.base.onboarding.fragments.OnBoardingStepFragment;

/**
 * One onboarding page: what its fragment shows and does, and whether the permission it asks for is already there
 * (then the page is not shown).
 */
public abstract class OnBoardingStep {

    /** The activity showing the onboarding. */
    protected Context context;
    private final OnBoardingStepDisplayer displayer;

    public OnBoardingStep(Context context, OnBoardingStepDisplayer displayer) {
        this.context = context;
        this.displayer = displayer;
    }

    public abstract Class<? extends OnBoardingStepFragment> getFragmentClass();

    public abstract String getSkipButtonText();

    public abstract String getActionButtonText();

    /** The design image on the action button; null for none. */
    public abstract String getActionButtonImage();

    /**
     * Must not return null: OnBoardingHelper negates the result, which unboxes it.
     */
    public abstract Boolean hasPermission();

    /** Sets the step's texts on its page. */
    public abstract void bindFragmentContent(@NonNull OnBoardingStepFragment stepFragment);

    /**
     * The displayer is null for steps built by isOnBoardingNeeded, so only shown steps may call
     * this.
     */
    protected void proceedToNextStep() {
        displayer.showNextStep();
    }

    /**
     * Does nothing by default.
     */
    public void onActionButtonClicked() {
    }

    /**
     * Skipping moves on without asking for the permission.
     */
    public void onSkipButtonClicked() {
        proceedToNextStep();
    }

    /** Called each time the step's page starts. */
    public void onFragmentStart() {
    }
}
