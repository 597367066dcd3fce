package com.allevan.android.goevent.modules.base.audio.streamingservice.spotify;

import android.app.Activity;
import android.view.View;

import com.allevan.android.goevent.goframework.audio.spotify.GOSpotify;

import java.lang.ref.WeakReference;

/**
 * Click handler that opens the Spotify sign-in; its answer comes back to the activity's onActivityResult.
 */
public class SpotifyServiceOnClickConnectListener implements View.OnClickListener {

    /**
     * Weak, so a view holding this listener does not keep a finished activity alive; a click after
     * the activity is gone does nothing.
     */
    private final WeakReference<Activity> activityRef;

    public SpotifyServiceOnClickConnectListener(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onClick(View v) {
        Activity activity = activityRef.get();
        if (activity != null) {
            GOSpotify.login(activity);
        }
    }
}
