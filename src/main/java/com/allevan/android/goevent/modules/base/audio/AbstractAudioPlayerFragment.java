/*
 * Base of the audio player screens. onCreateView stacks, in a vertical layout, a current-track
 * zone, an optional tracks zone that takes the remaining height and an optional streaming-service
 * zone, each chosen by a layout id from the subclass. A broadcast receiver, handed out by
 * getPlayerReceiver to whoever registers it, sends playback progress to updateProgress and every
 * other player broadcast to both the current-track and the tracks updates. fatalError hides the
 * zones behind the error view, using either the supplied texts or the default ones.
 */
package com.allevan.android.goevent.modules.base.audio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.goframework.GOAudioPlayerFragment;
import com.allevan.android.goevent.goframework.manager.GOAudioManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;

/**
 * Base of the players (bottom bar, popup, full screen): a column of zones, the current track zone, then the
 * tracks zone and the streaming-service button zone when the player has them (layout id -1 = none), over an
 * error view. The player receiver hands the player's broadcasts to the update methods.
 */
public abstract class AbstractAudioPlayerFragment extends GOAudioPlayerFragment {

    /**
     * Bundle keys for an error's title and subtitle: the playlist services put them in their error
     * result, and fatalError reads them.
     */
    public static final String ERROR_TITLE = "com.allevan.android.goevent.util.GCSyncService.ERROR_TITLE";
    public static final String ERROR_SUBTITLE = "com.allevan.android.goevent.util.GCSyncService.ERROR_SUBTITLE";

    protected View mCurrentTrackZone;
    protected View mTracksZone;
    protected View mStreamingZone;

    private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras default to status 0 and session id -1, and a null extras bundle
            // becomes Bundle.EMPTY, so the update methods never get null.
            int status = intent.getIntExtra(GOAudioManager.EXTRA_STATUS, 0);
            int sessionId = intent.getIntExtra(GOAudioManager.EXTRA_ID, -1);
            Bundle extra = intent.getExtras() == null ? Bundle.EMPTY : intent.getExtras();
            if (GOAudioManager.ACTION_PLAYBACK_PROGRESS.equals(intent.getAction())) {
                updateProgress(status, sessionId, extra);
            } else {
                // Any action other than progress refreshes both zones, the current track first.
                updateCurrentTrackZone(status, sessionId, extra);
                updateTracksZone(status, sessionId, extra);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.audioplayer, container, false);
        LinearLayout zones = (LinearLayout) view.findViewById(R.id.audioplayer_zones);
        mCurrentTrackZone = inflater.inflate(getCurrentTrackZoneLayoutId(), zones, false);
        zones.addView(mCurrentTrackZone);
        // A layout id of zero or below, such as -1, means the player has no such zone, and its
        // field stays null.
        if (getTracksZoneLayoutId() > 0) {
            mTracksZone = inflater.inflate(getTracksZoneLayoutId(), zones, false);
            // A height of 0 with a weight of 1 lets the tracks zone fill whatever space the other
            // zones leave.
            zones.addView(mTracksZone, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
        if (getStreamingServiceButtonLayoutId() > 0) {
            mStreamingZone = inflater.inflate(getStreamingServiceButtonLayoutId(), zones, false);
            zones.addView(mStreamingZone);
        }
        return view;
    }

    protected BroadcastReceiver getPlayerReceiver() {
        return playerReceiver;
    }

    @Override
    protected Intent getSyncingIntent() {
        // Returning null means this base class supplies no sync request of its own.
        return null;
    }

    /** Shows the error view with the generic playback error in place of the zones. */
    protected void fatalError(Activity activity) {
        fatalError(activity, null);
    }

    /** Shows the error view in place of the zones, with the ERROR_TITLE and ERROR_SUBTITLE of errorArgs when given. */
    protected void fatalError(Activity activity, Bundle errorArgs) {
        View view = getView();
        // Does nothing when the fragment is detached or its view is gone, for example after
        // onDestroyView.
        if (activity == null || view == null) {
            return;
        }
        GOTextManager texts = GOTextManager.from(activity);
        // A missing bundle, a missing key or an empty string each fall back to the generic texts
        // below.
        String title = errorArgs == null ? null : errorArgs.getString(ERROR_TITLE);
        String subtitle = errorArgs == null ? null : errorArgs.getString(ERROR_SUBTITLE);
        ((TextView) view.findViewById(R.id.audioplayer_error_title)).setText(TextUtils.isEmpty(title) ? texts.getString(112) : title);
        ((TextView) view.findViewById(R.id.audioplayer_error_subtitle)).setText(TextUtils.isEmpty(subtitle) ? texts.getString(101105) : subtitle);
        view.findViewById(R.id.audioplayer_error).setVisibility(View.VISIBLE);
        // Null zones, such as a player without a tracks zone, are skipped.
        for (View zone : new View[]{mCurrentTrackZone, mTracksZone, mStreamingZone}) {
            if (zone != null) {
                zone.setVisibility(View.GONE);
            }
        }
    }

    /** True for the full-screen player. */
    public abstract boolean isFull();

    protected abstract int getCurrentTrackZoneLayoutId();

    protected abstract int getTracksZoneLayoutId();

    protected abstract int getStreamingServiceButtonLayoutId();

    protected abstract void updateCurrentTrackZone(int status, int sessionId, Bundle extra);

    protected abstract void updateProgress(int status, int sessionId, Bundle extra);

    protected abstract void updateTracksZone(int status, int sessionId, Bundle extra);
}
