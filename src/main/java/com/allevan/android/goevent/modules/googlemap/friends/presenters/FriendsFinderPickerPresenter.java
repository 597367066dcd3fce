/*
 * Presents the friends picker and listens to FriendsFinderManager. updateViewState gathers
 * location services, permission, Facebook sign-in, the stored sharing choice and whether friends
 * were found, then passes all five to the fragment. Provider and Facebook events re-run that check
 * on the UI thread. List results and errors come from the manager's fetch thread and go straight
 * to the fragment. Each action looks the manager up again through the fragment's activity.
 */
package com.allevan.android.goevent.modules.googlemap.friends.presenters;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.allevan.android.goevent.goframework.facebook.GOFacebook;
import com.allevan.android.goevent.goframework.model.Friend;
import com.allevan.android.goevent.modules.googlemap.friends.managers.FriendsFinderManager;
import com.allevan.android.goevent.modules.googlemap.friends.views.FriendsFinderPickerFragment;

import java.util.List;

/**
 * What the friends picker shows: the steps still to do (location services, location permission,
 * Facebook sign-in), the sharing choice, and the friends from FriendsFinderManager.
 */
public class FriendsFinderPickerPresenter implements FriendsFinderManager.FriendFinderManagerListener {

    private final FriendsFinderPickerFragment fragment;
    /**
     * Stays false until a list arrives, and set by each list after that; errors leave it
     * unchanged.
     */
    private boolean friendsFound;

    public FriendsFinderPickerPresenter(FriendsFinderPickerFragment fragment) {
        this.fragment = fragment;
    }

    public boolean isPostionSharingActivated() {
        return FriendsFinderManager.from(fragment.getActivity()).isFriendSharingActivated();
    }

    /**
     * Checks each step and has the fragment show the result; on the main thread.
     */
    public void updateViewState() {
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Location counts as on if either GPS or the network provider is enabled.
        boolean locationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean locationPermission = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        fragment.updatePopupViews(locationEnabled, locationPermission, GOFacebook.from(activity).isConnected(),
                isPostionSharingActivated(), friendsFound);
    }

    /**
     * Signs in with Facebook; the steps are checked again when it is over.
     */
    public void facebookLogin() {
        Activity activity = fragment.getActivity();
        GOFacebook facebook = GOFacebook.from(activity);
        // All four outcomes re-run the whole check, which reads the sign-in state from GOFacebook
        // rather than from which callback fired.
        facebook.execute(activity, new GOFacebook.FacebookSessionTask(facebook) {
            @Override
            public void sessionOpened(Context context) {
                updateViewState();
            }

            @Override
            public void sessionClosed(Context context) {
                updateViewState();
            }

            @Override
            public void permissionsEnsured(Context context) {
                updateViewState();
            }

            @Override
            public void permissionsDenied(Context context) {
                updateViewState();
            }
        });
    }

    public void changePositionSharing(boolean share) {
        FriendsFinderManager.from(fragment.getActivity()).setPositionSharing(share);
    }

    /**
     * Shows the friends known so far (if any), and fetches them again: the fragment gets them (or null
     * on failure) through updateFriendsList.
     */
    public void updateFriendsList(List<Friend> friends) {
        if (friends != null) {
            // The known friends are shown with true as the second argument, whatever the sharing
            // choice; later results pass the stored choice.
            fragment.updateFriendsList(friends, true);
        }
        FriendsFinderManager.from(fragment.getActivity()).updateFriendsList();
    }

    @Override
    public void onLocationProviderChanged() {
        updateViewStateOnMainThread();
    }

    @Override
    public void onFacebookUserFriendPermissionChanged(FriendsFinderManager.FacebookFriendsFinderStatus status) {
        updateViewStateOnMainThread();
    }

    @Override
    public void onFriendsListUpdated(List<Friend> friends) {
        // Runs on the manager's fetch thread, and the fragment is called from that thread too; a
        // detached fragment is skipped.
        friendsFound = !friends.isEmpty();
        if (fragment.getActivity() != null) {
            fragment.updateFriendsList(friends, isPostionSharingActivated());
        }
    }

    @Override
    public void onFriendsListUpdateError(int error) {
        if (fragment.getActivity() != null) {
            // A null list tells the fragment the fetch failed.
            fragment.updateFriendsList(null, isPostionSharingActivated());
        }
    }

    /**
     * Provider and Facebook events come from the receiver and the Facebook listener, so the view
     * check is moved to the UI thread; it is dropped if the fragment is detached.
     */
    private void updateViewStateOnMainThread() {
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateViewState();
                }
            });
        }
    }
}
