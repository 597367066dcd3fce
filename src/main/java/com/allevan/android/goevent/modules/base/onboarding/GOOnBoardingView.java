package com.allevan.android.goevent.modules.base.onboarding;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.widget.FrameLayout;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.modules.base.onboarding.fragments.OnBoardingStepFragment;
import com.allevan.android.goevent.modules.base.onboarding.steps.OnBoardingStep;

import java.util.List;

/**
 * The onboarding over the whole window: one page (an OnBoardingStepFragment) per step that still needs its
 * permission, then the listener is told it is finished. The activity adds the view to its window; the first page
 * is shown once the view is there.
 */
public class GOOnBoardingView extends FrameLayout implements OnBoardingStepDisplayer {

    private final FragmentManager fragmentManager;
    private final OnBoardingListener listener;
    private final List<OnBoardingStep> steps;
    private OnBoardingStepFragment page;
    /**
     * -1 means no page has been shown yet.
     */
    private int stepIndex = -1;

    public GOOnBoardingView(Activity activity, FragmentManager fragmentManager, OnBoardingListener listener) {
        super(activity);
        this.fragmentManager = fragmentManager;
        this.listener = listener;
        // The pages are added into the container with this id, so the view needs it.
        setId(R.id.onboarding_view);
        setBackgroundColor(GOColorManager.from(activity).getColor("onboarding_alt_color"));
        // Touches stay on the onboarding, away from the screen beneath.
        setClickable(true);
        steps = OnBoardingHelper.getStepsToShow(activity, this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only the first attach starts the steps; attaching again does not restart them.
        if (stepIndex < 0) {
            showNextStep();
        }
    }

    @Override
    public void showNextStep() {
        stepIndex++;
        if (page != null) {
            // commitAllowingStateLoss lets the page change go through even after the activity
            // saved its state, where commit() would throw.
            fragmentManager.beginTransaction().remove(page).commitAllowingStateLoss();
            page = null;
        }
        // Past the last step, or with no step at all, no page remains and the listener is told.
        if (stepIndex >= steps.size()) {
            listener.onBoardingIsFinished();
            return;
        }
        OnBoardingStep step = steps.get(stepIndex);
        try {
            // Each page class needs a public no-argument constructor; otherwise this throws
            // IllegalStateException.
            page = step.getFragmentClass().getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        page.setStep(step);
        fragmentManager.beginTransaction().add(getId(), page).commitAllowingStateLoss();
    }
}
