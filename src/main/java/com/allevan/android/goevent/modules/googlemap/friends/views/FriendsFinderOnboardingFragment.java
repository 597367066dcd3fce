package com.allevan.android.goevent.modules.googlemap.friends.views;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.allevan.android.goevent.goframework.util.GOUtils;

/**
 * The friends finder's onboarding card, one stage at a time: location (stage 0), then Facebook
 * (stage 1). The stage reached is kept, so the card opens where the user left it; past the last stage
 * it closes.
 */
public class FriendsFinderOnboardingFragment extends DialogFragment {

    private FrameLayout container;
    private FriendsFinderOnboardingView stageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The container must exist before showStage, which empties it and adds the stage's view.
        container = new FrameLayout(getActivity());
        showStage();
        return container;
    }

    @Override
    public void onResume() {
        super.onResume();
        // stageView is null once the last stage is passed and the card is dismissed.
        if (stageView != null) {
            stageView.onParentFragmentResume();
        }
    }

    /**
     * The current stage is done: shows the next one, or closes.
     */
    public void nextStage() {
        // The stage is stored before it is shown, so a reopened card starts there. apply() updates
        // the in-memory preferences at once, so getStage in showStage already reads the new value.
        getActivity().getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit()
                .putInt(GOUtils.getFriendsFinderOnboardingStageKey(), getStage() + 1).apply();
        showStage();
    }

    /**
     * Defaults to 0: the location stage when nothing is stored.
     */
    private int getStage() {
        return getActivity().getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE)
                .getInt(GOUtils.getFriendsFinderOnboardingStageKey(), 0);
    }

    private void showStage() {
        container.removeAllViews();
        switch (getStage()) {
            case 0:
                stageView = new FriendsFinderLocationOnboardingView(getActivity(), this);
                break;
            case 1:
                stageView = new FriendsFinderFacebookOnboardingView(getActivity(), this);
                break;
            // Any stored stage other than 0 or 1 closes the card and leaves no stage view.
            default:
                stageView = null;
                dismiss();
                return;
        }
        container.addView(stageView);
    }
}
