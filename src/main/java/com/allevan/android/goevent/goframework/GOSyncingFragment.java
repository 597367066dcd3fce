package com.allevan.android.goevent.goframework;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.allevan.android.goevent.gcframework.util.GCDetachableResultReceiver;

/**
 * A screen whose data comes from a syncing service. A screen outdated when it is created starts, once its first
 * view exists, the service given by getSyncingIntent(), handing it a result receiver under STATUS_RECEIVER; the
 * service answers with STATUS_RUNNING, STATUS_FINISHED (data in the Bundle) or STATUS_ERROR
 * (ERROR_TITLE/ERROR_SUBTITLE in the Bundle), shown through onShowLoading, onShowData and onShowError with
 * refreshing = true. Otherwise, and for a re-created view, the screen gets its last data again through onShowData
 * with refreshing = false; reloadData() syncs again.
 */
public abstract class GOSyncingFragment extends GOFragment implements GCDetachableResultReceiver.Receiver {

    public static final String STATUS_RECEIVER = "com.allevan.android.goevent.util.GCSyncService.STATUS_RECEIVER";
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_FINISHED = 3;

    private GCDetachableResultReceiver receiver;
    private Bundle lastData;
    /** The screen's own sync, asked for once when it is created, waiting for the view. */
    private boolean syncPending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment keeps receiver, lastData and syncPending across configuration
        // changes, and onCreate does not run again for it.
        setRetainInstance(isFragmentRetained());
        // The Handler is made on the main thread here, so service results reach onResultReceived
        // on that thread.
        receiver = new GCDetachableResultReceiver(new Handler());
        receiver.setReceiver(this);
        // Decided once per instance. A retained fragment whose view is re-created gets its last
        // data instead of a second sync.
        syncPending = isOutdated() && getSyncingIntent() != null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (syncPending) {
            // Cleared before the sync starts, so a later onActivityCreated on the same instance
            // only shows lastData.
            syncPending = false;
            reloadData();
        } else {
            // Subclasses never get a null Bundle; before any finished sync they get Bundle.EMPTY.
            onShowData(false, lastData == null ? Bundle.EMPTY : lastData);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes setReceiver(this) from onCreate, so an answer arriving after destruction does not
        // call back into this fragment.
        receiver.clearReceiver();
    }

    /** Starts the syncing service again; nothing when there is no syncing intent. */
    public void reloadData() {
        Intent intent = getSyncingIntent();
        // Without an activity (fragment detached) nothing starts and no loading is shown.
        if (intent != null && getActivity() != null) {
            // Every sync reuses the one receiver made in onCreate.
            intent.putExtra(STATUS_RECEIVER, receiver);
            getActivity().startService(intent);
            // Loading shows at once, before the service's own STATUS_RUNNING.
            onShowLoading(true, Bundle.EMPTY);
        }
    }

    @Override
    public void onResultReceived(int resultCode, Bundle resultData) {
        // A null result becomes Bundle.EMPTY, so the onShow methods never get null.
        Bundle data = resultData == null ? Bundle.EMPTY : resultData;
        switch (resultCode) {
            case STATUS_RUNNING:
                onShowLoading(true, data);
                break;
            case STATUS_FINISHED:
                // Only a finished sync replaces lastData. After an error, a re-created view shows
                // the previous data, and the default isOutdated() turns false.
                lastData = data;
                onShowData(true, data);
                break;
            case STATUS_ERROR:
                onShowError(true, data);
                break;
            // Unknown codes are ignored.
            default:
                break;
        }
    }

    /** The service intent that syncs this screen's data; null when there is nothing to sync. */
    protected abstract Intent getSyncingIntent();

    /** True when the data must be synced again; by default until a sync has brought data. */
    protected boolean isOutdated() {
        return lastData == null;
    }

    /** True to keep this fragment across configuration changes. */
    protected boolean isFragmentRetained() {
        return false;
    }

    protected void onShowLoading(boolean refreshing, Bundle data) {
    }

    protected void onShowData(boolean refreshing, Bundle data) {
    }

    protected void onShowError(boolean refreshing, Bundle error) {
    }
}
