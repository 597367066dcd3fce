/*
 * Runs the fine-location permission onboarding step. The constructor reads a stored preference and
 * the PermissionHelper explanation check to choose between two sets of title, body and checkbox
 * texts. With the checkbox ticked, the action button asks for the permission. A grant advances. A
 * refusal before the preference was stored writes it when no further explanation is due, then
 * advances. A refusal after it was stored opens the app's system settings page, and the step
 * advances when its fragment starts again. With the checkbox cleared the button advances at once.
 */
package com.allevan.android.goevent.modules.base.onboarding.steps;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.widget.CheckBox;

import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.util.PermissionHelper;
import com.allevan.android.goevent.modules.base.onboarding.OnBoardingStepDisplayer;
import com.allevan.android.goevent.modules.base.onboarding.fragments.LocationOnBoardingStepFragment;
import com.allevan.android.goevent.modules.base.onboarding.fragments.OnBoardingStepFragment;

public class LocationOnBoardingStep extends OnBoardingStep {
    /**
     * Set when the settings page is opened and consumed by onFragmentStart on return.
     */
    private boolean returnedFromSettings = false;
    /**
     * Read only in the constructor, so a preference written during this step's refusal handling
     * does not change this instance's branch.
     */
    private boolean locationNeverAskAgain;
    private boolean locationChecked = true;
    private boolean showExplanations;

    public LocationOnBoardingStep(Context context, OnBoardingStepDisplayer displayer) {
        super(context, displayer);

        // The || short-circuits, so PermissionHelper is consulted only when the preference is
        // absent or false; its cast requires context to be an Activity.
        showExplanations = context.getSharedPreferences("goevent", Context.MODE_PRIVATE).getBoolean(
                GOUtils.getLocationNeverAskAgain(), false) ||
                PermissionHelper.with((Activity) context).shouldShowMoreExplanations(Manifest.permission.ACCESS_FINE_LOCATION);

        locationNeverAskAgain = context.getSharedPreferences("goevent", Context.MODE_PRIVATE).
                getBoolean(GOUtils.getLocationNeverAskAgain(), false);
    }

    @Override
    public Class<? extends OnBoardingStepFragment> getFragmentClass() {
        return LocationOnBoardingStepFragment.class;
    }

    @Override
    public String getSkipButtonText() {
        return GOTextManager.from(context).getString(106940);
    }

    @Override
    public String getActionButtonText() {
        return GOTextManager.from(context).getString(106925);
    }

    @Override
    public String getActionButtonImage() {
        return "onboarding_location_icon";
    }

    @Override
    public Boolean hasPermission() {
        return PermissionHelper.with((Activity) context).isPermissionGranted(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public void bindFragmentContent(@NonNull OnBoardingStepFragment stepFragment) {
        LocationOnBoardingStepFragment locationOnBoardingStepFragment = (LocationOnBoardingStepFragment) stepFragment;

        // Null on the first call, which comes from the base fragment before the checkbox row
        // exists; the location fragment binds again afterwards.
        if (locationOnBoardingStepFragment.getCheckboxTextView() != null) {

            // showExplanations picks the alternative title, body and checkbox strings.
            if (!showExplanations) {
                stepFragment.getTitleTextView().setText(GOTextManager.from(context).getString(106931));
                stepFragment.getBodyTextView().setText(GOTextManager.from(context).getString(106934));
                locationOnBoardingStepFragment.getCheckboxTextView().setText(GOTextManager.from(context).getString(106937));
            } else {
                stepFragment.getTitleTextView().setText(GOTextManager.from(context).getString(106932));
                stepFragment.getBodyTextView().setText(GOTextManager.from(context).getString(106935));
                locationOnBoardingStepFragment.getCheckboxTextView().setText(GOTextManager.from(context).getString(106938));
            }
        }
    }

    public void onCheckChanged(CheckBox checkBox, Boolean isChecked) {
        locationChecked = isChecked;
    }

    @Override
    public void onActionButtonClicked() {
        super.onActionButtonClicked();

        // locationChecked mirrors the checkbox, which starts ticked like this field.
        if (locationChecked) {
            PermissionHelper.RequestPermissionListener requestPermissionListener = new PermissionHelper.RequestPermissionListener() {
                @Override
                public void onRequestPermissionsGranted(int requestCode, String[] permissions, int[] grantResults) {
                    proceedToNextStep();
                }

                @Override
                public void onRequestPermissionsRefused(int requestCode, String[] permissions, int[] grantResults) {
                    // Example: with no stored preference, a refusal for which PermissionHelper
                    // reports no further explanation writes the preference, and the step still
                    // advances; a later LocationOnBoardingStep reads it and takes the settings
                    // branch.
                    if (!locationNeverAskAgain) {
                        if (!PermissionHelper.with((Activity) context).shouldShowMoreExplanations(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            context.getSharedPreferences("goevent", Context.MODE_PRIVATE).edit().putBoolean(GOUtils.getLocationNeverAskAgain(), true).apply();
                        }
                        proceedToNextStep();
                    } else {
                        // Opens this app's system details page so the permission can be turned on
                        // by hand; the step does not advance here.
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                        intent.setData(uri);
                        context.startActivity(intent);

                        // Lets onFragmentStart advance when the user comes back from settings.
                        returnedFromSettings = true;
                    }
                }

                @Override
                public void moreExplanationsNeeded(String permission, int code) {
                    // A second permission check with a simpler listener; the step advances when
                    // its onRequestPermissions fires.
                    PermissionHelper.SimpleRequestPermissionListener simpleRequestPermissionListener = new PermissionHelper.SimpleRequestPermissionListener() {
                        @Override
                        public void onRequestPermissions() {
                            proceedToNextStep();
                        }
                    };

                    PermissionHelper.with((Activity) context)
                            .checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, simpleRequestPermissionListener, false, true);

                }
            };

            PermissionHelper.with((Activity) context).checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, requestPermissionListener);
        } else {
            proceedToNextStep();
        }
    }

    @Override
    public void onFragmentStart() {
        super.onFragmentStart();

        // Advances once, then clears the flag so a later start does not advance again.
        if (returnedFromSettings) {
            proceedToNextStep();
            returnedFromSettings = false;
        }
    }
}
