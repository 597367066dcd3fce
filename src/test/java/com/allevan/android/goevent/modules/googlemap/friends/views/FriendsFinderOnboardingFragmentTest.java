/*
 * Robolectric test of the stages shown by FriendsFinderOnboardingFragment. With both location
 * providers off and no permission, the dialog opens on its location stage. After the permission is
 * granted and GPS turned on, a pause and resume followed by the call-to-action click move it to
 * the Facebook stage. The dismiss button then removes it.
 */
package com.allevan.android.goevent.modules.googlemap.friends.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.root.GoeventApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendsFinderOnboardingFragmentTest {

    /**
     * Reads the text of a view in the fragment's layout by id; the cast fails if that view is not
     * a TextView.
     */
    private static String text(FriendsFinderOnboardingFragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void stagesFollowTheLocationAndCanBeDismissed() {
        ((GoeventApplication) RuntimeEnvironment.getApplication()).flushManagers();
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With both GPS and network off, no provider is available at the start.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        FriendsFinderOnboardingFragment fragment = new FriendsFinderOnboardingFragment();
        // show adds the dialog through a fragment transaction, so the idle below is needed before
        // the view is read.
        fragment.show(controller.get().getFragmentManager(), "onboarding");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Turn on location", text(fragment, R.id.friend_finder_onboarding_subtitle));
        assertEquals("Allow location access", text(fragment, R.id.friend_finder_onboarding_cta_button));

        // Location allowed and turned on elsewhere: seen when the card is back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller.pause().resume();
        // After the resume, the same call-to-action button moves on to the Facebook stage.
        fragment.getView().findViewById(R.id.friend_finder_onboarding_cta_button).performClick();
        assertEquals("Connect with Facebook", text(fragment, R.id.friend_finder_onboarding_subtitle));

        fragment.getView().findViewById(R.id.friend_finder_dismiss_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper has run the dismissal, the fragment is no longer added to the activity.
        assertFalse(fragment.isAdded());
    }
}
