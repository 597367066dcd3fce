/*
 * Lets a screen subscribe broadcast receivers to the audio player's state and progress broadcasts
 * through the application context, keeping the set of receivers it registered so that each is
 * unregistered at most once.
 */
package com.allevan.android.goevent.goframework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.allevan.android.goevent.goframework.manager.GOAudioManager;

import java.util.HashSet;
import java.util.Set;

/**
 * A screen that drives the audio player (mAudioManager) and follows it through the player's broadcasts.
 */
public abstract class GOAudioPlayerFragment extends GOSyncingFragment {

    protected GOAudioManager mAudioManager;

    private final Set<BroadcastReceiver> connected = new HashSet<>();
    private Context appContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The application context registers the receivers, so connect and disconnect work only
        // after onAttach has set it.
        appContext = context.getApplicationContext();
        mAudioManager = GOAudioManager.from(context);
    }

    /** Registers receiver for the player's state changes and/or its progress; again replaces the first time. */
    protected void connect(BroadcastReceiver receiver, boolean stateChanges, boolean progress) {
        // Unregistering first means a second connect with other flags replaces the old filter
        // instead of adding another registration.
        disconnect(receiver);
        IntentFilter filter = new IntentFilter();
        if (stateChanges) {
            filter.addAction(GOAudioManager.ACTION_PLAYBACK_STATE_CHANGED);
        }
        if (progress) {
            filter.addAction(GOAudioManager.ACTION_PLAYBACK_PROGRESS);
        }
        // A broadcast is received only if each of its categories is among these two.
        filter.addCategory(appContext.getPackageName());
        filter.addCategory(GOAudioManager.CATEGORY_AUDIO_SERVICE);
        appContext.registerReceiver(receiver, filter);
        connected.add(receiver);
    }

    protected void disconnect(BroadcastReceiver receiver) {
        if (connected.remove(receiver)) {
            appContext.unregisterReceiver(receiver);
        }
    }
}
