/*
 * Fills onboarding stage 1 from the text manager and wires its button according to the current
 * Facebook state. Each Facebook outcome calls updateStage again, which refreshes the validity
 * drawable and replaces the click listener.
 */
package com.allevan.android.goevent.modules.googlemap.friends.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.allevan.android.goevent.goframework.facebook.GOFacebook;
import com.allevan.android.goevent.goframework.manager.GOTextManager;

/**
 * Onboarding stage 1: Facebook. The button signs in; once signed in it is marked valid and ends the
 * onboarding.
 */
public class FriendsFinderFacebookOnboardingView extends FriendsFinderOnboardingView {

    public FriendsFinderFacebookOnboardingView(Context context, FriendsFinderOnboardingFragment parentFragment) {
        super(context, parentFragment);
    }

    @Override
    public void updateStage() {
        final Activity activity = parentFragment.getActivity();
        // A detached fragment leaves the view as it is.
        if (activity == null) {
            return;
        }
        GOTextManager texts = GOTextManager.from(getContext());
        mTitleTextView.setText(texts.getString(106501));
        mSubtitleTextView.setText(texts.getString(106503));
        mSubtitle2TextView.setText(texts.getString(106516));

        final GOFacebook facebook = GOFacebook.from(activity);
        // The click listener captures this snapshot; it stays accurate because every sign-in
        // outcome reruns updateStage and installs a new listener.
        final boolean connected = facebook.isConnected();
        mCTAButton.setText(texts.getString(106503));
        mCTAButton.setCompoundDrawablesWithIntrinsicBounds(getCTAValidityDrawable(connected), null, null, null);
        mCTAButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once signed in, the button only advances and never starts another sign-in.
                if (connected) {
                    parentFragment.nextStage();
                    return;
                }
                facebook.execute(activity, new GOFacebook.FacebookSessionTask(facebook) {
                    @Override
                    public void sessionOpened(Context context) {
                        updateStage();
                    }

                    @Override
                    public void sessionClosed(Context context) {
                        updateStage();
                    }

                    @Override
                    public void permissionsEnsured(Context context) {
                        updateStage();
                    }

                    @Override
                    public void permissionsDenied(Context context) {
                        updateStage();
                    }
                });
            }
        });
    }
}
