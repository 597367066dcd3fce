/*
 * Drives the social-login onboarding step. Four feature flags read at construction decide the
 * title and the list of feature texts that FacebookOnboardingStepFragment draws. When the action
 * button is clicked with the checkbox ticked, the step registers itself as a GOFacebook user
 * listener and starts a session task. It moves on only when onUserConnected arrives, and turns on
 * favorite sharing first. With the checkbox cleared the click proceeds at once, and each proceed
 * also schedules removal of the listener.
 */
package com.allevan.android.goevent.modules.base.onboarding.steps;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.widget.CheckBox;

import com.allevan.android.goevent.goframework.facebook.GOFacebook;
import com.allevan.android.goevent.goframework.manager.GOAccountManager;
import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.manager.map.GOMapManager;
import com.allevan.android.goevent.modules.base.onboarding.OnBoardingStepDisplayer;
import com.allevan.android.goevent.modules.base.onboarding.fragments.FacebookOnboardingStepFragment;
import com.allevan.android.goevent.modules.base.onboarding.fragments.OnBoardingStepFragment;

import java.util.ArrayList;

public class FacebookOnBoardingStep extends OnBoardingStep implements GOFacebook.FacebookUserListener {

    /**
     * Four slots read by index in bindFragmentContent; slot 1 is always set false below, so its
     * text is never added.
     */
    private boolean[] featureEnabled = new boolean[4];
    private ArrayList<String> featureTexts = new ArrayList<>();
    private boolean connectFacebook = true;

    public FacebookOnBoardingStep(Context context, OnBoardingStepDisplayer displayer) {
        super(context, displayer);
        featureEnabled[0] = GOAccountManager.from(context).isFavoriteSharingActivated();
        featureEnabled[1] = false;
        featureEnabled[2] = GOMapManager.from(context).hasMapWithFriendFinder();
        featureEnabled[3] = GOConfigManager.from(context).getBoolean("web_deployed");
    }

    @Override
    public Class<? extends OnBoardingStepFragment> getFragmentClass() {
        return FacebookOnboardingStepFragment.class;
    }

    @Override
    public String getSkipButtonText() {
        return GOTextManager.from(context).getString(106904);
    }

    @Override
    public String getActionButtonText() {
        return GOTextManager.from(context).getString(106925);
    }

    @Override
    public String getActionButtonImage() {
        return null;
    }

    @Override
    public Boolean hasPermission() {
        // With no feature enabled there is nothing to connect for, so this counts as granted;
        // otherwise it depends on GOFacebook returning non-null properties.
        if (hasAnyFeature()) {
            return GOFacebook.from(context).getFacebookProperties(context) != null;
        } else {
            return true;
        }
    }

    @Override
    public void bindFragmentContent(@NonNull OnBoardingStepFragment stepFragment) {
        // Cleared first so binding again, for example when the fragment view is rebuilt, does not
        // duplicate entries.
        featureTexts.clear();

        // Example: flags {true,false,true,false} count two, giving the generic title and two texts
        // in slot order; {true,false,false,false} takes the else branch with its own title and one
        // text; all false gives the generic title and an empty list.
        if (hasMultipleFeatures() || !featureEnabled[0]) {
            stepFragment.getTitleTextView().setText(GOTextManager.from(context).getString(106905));
            if (featureEnabled[0]) {
                featureTexts.add(GOTextManager.from(context).getString(106906));
            }
            if (featureEnabled[1]) {
                featureTexts.add(GOTextManager.from(context).getString(106907));
            }
            if (featureEnabled[2]) {
                featureTexts.add(GOTextManager.from(context).getString(106908));
            }
            if (featureEnabled[3]) {
                featureTexts.add(GOTextManager.from(context).getString(106909));
            }
        } else {
            stepFragment.getTitleTextView().setText(GOTextManager.from(context).getString(106901));
            featureTexts.add(GOTextManager.from(context).getString(106902));
        }
    }

    @Override
    protected void proceedToNextStep() {
        // Posted to a Handler on the current thread's Looper, so the unregistration runs after the
        // present call returns, including when this is reached from onUserConnected during
        // GOFacebook's callback.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                GOFacebook.from(context).unregisterUserListener(FacebookOnBoardingStep.this);
            }
        });

        super.proceedToNextStep();
    }

    @Override
    public void onActionButtonClicked() {
        super.onActionButtonClicked();

        // connectFacebook mirrors the checkbox and starts true, like the checkbox itself.
        if (connectFacebook) {
            // Registered before the session task starts so a connection reported during execute
            // still reaches onUserConnected; the cast below requires context to be an Activity.
            GOFacebook.from(context).registerUserListener(context, this);

            GOFacebook goFacebook = GOFacebook.from(context);
            // All session callbacks are empty, so this branch advances only through
            // onUserConnected.
            goFacebook.execute((Activity) context, new GOFacebook.FacebookSessionTask(goFacebook) {

                @Override
                public void sessionClosed(Context context) {

                }

                @Override
                public void permissionsEnsured(Context context) {
                    //Calls intentionally blank
                }

                @Override
                public void permissionsDenied(Context context) {

                }

                @Override
                public void sessionOpened(Context context) {

                }
            });
        } else {
            proceedToNextStep();
        }
    }

    /**
     * Only stores the state; it is read when the action button is clicked.
     */
    public void onCheckChanged(CheckBox checkBox, Boolean isChecked) {
        connectFacebook = isChecked;
    }

    @Override
    public void onUserConnected(Context context, Bundle profile) {
        // Connecting turns on favorite sharing before the step advances.
        GOAccountManager.from(context).enableFavoriteSharing(true, true);
        proceedToNextStep();
    }

    @Override
    public void onUserNotConnected(Context context) {
        //Must implement but do nothing intentionally
    }

    @Override
    public void onUserDisconnected(Context context) {
        //Must implement but do nothing intentionally
    }

    public ArrayList<String> getFeatureTexts() {
        return featureTexts;
    }

    /**
     * Stops at the first enabled slot.
     */
    private boolean hasAnyFeature() {
        boolean hasFeature = false;
        for (boolean b : featureEnabled) {
            if (b) {
                hasFeature = true;
                break;
            }
        }
        return hasFeature;
    }

    /**
     * Counts every enabled slot; true only for two or more.
     */
    private boolean hasMultipleFeatures() {
        int nTrueFeatures = 0;
        for (boolean b : featureEnabled) {
            if (b) {
                nTrueFeatures++;
            }
        }
        return nTrueFeatures > 1;
    }
}
