/*
 * Builds the location stage of the friends finder onboarding. Each updateStage call reads two
 * flags, whether fine location is granted and whether GPS or network location is on, and sets the
 * texts, the button's validity icon and the button's action from them. When only the permission is
 * missing, the action asks for it and calls updateStage again with either outcome, so the button
 * is rebuilt from fresh flags.
 */
package com.allevan.android.goevent.modules.googlemap.friends.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.util.PermissionHelper;

/**
 * Onboarding stage 0: location. The button asks for the location permission, then opens the location
 * settings while location is off; once both are done it is marked valid and goes to the next stage.
 */
public class FriendsFinderLocationOnboardingView extends FriendsFinderOnboardingView {

    public FriendsFinderLocationOnboardingView(Context context, FriendsFinderOnboardingFragment parentFragment) {
        super(context, parentFragment);
    }

    @Override
    public void updateStage() {
        // A detached fragment has no activity; the views are then left as they were.
        final Activity activity = parentFragment.getActivity();
        if (activity == null) {
            return;
        }
        GOTextManager texts = GOTextManager.from(getContext());
        mTitleTextView.setText(texts.getString(106501));
        mSubtitleTextView.setText(texts.getString(106502));
        mSubtitle2TextView.setText(texts.getString(106513));

        // Both flags are captured as finals, so the click listener acts on the state read when
        // updateStage last ran, not on the state at click time.
        final boolean permission = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        final boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        mCTAButton.setText(texts.getString(permission ? 106509 : 106504));
        // The icon shows valid only when both flags hold, which is also the only case where a
        // click advances.
        mCTAButton.setCompoundDrawablesWithIntrinsicBounds(getCTAValidityDrawable(permission && enabled), null, null, null);
        mCTAButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (permission && enabled) {
                    parentFragment.nextStage();
                } else if (permission) {
                    // Only opens the settings screen. The flags stay stale until updateStage runs
                    // again.
                    activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                } else {
                    // Granted and refused both re-run updateStage. A refusal therefore leaves the
                    // button asking for the permission.
                    PermissionHelper.with(activity).checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, new PermissionHelper.RequestPermissionListener() {
                        @Override
                        public void onRequestPermissionsGranted(int requestCode, String[] permissions, int[] grantResults) {
                            updateStage();
                        }

                        @Override
                        public void onRequestPermissionsRefused(int requestCode, String[] permissions, int[] grantResults) {
                            updateStage();
                        }

                        @Override
                        public void moreExplanationsNeeded(String permission, int requestCode) {
                            // When more explanation is wanted, the permission is requested
                            // directly with the same request code, without showing anything first.
                            activity.requestPermissions(new String[]{permission}, requestCode);
                        }
                    });
                }
            }
        });
    }
}
