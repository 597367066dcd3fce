package com.allevan.android.goevent.goframework;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allevan.android.goevent.gcframework.GCFragment;
import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.metrics.GOMetricsNameProvider;
import com.allevan.android.goevent.root.mobile.menubar.MenuBar;
import com.allevan.android.goevent.root.mobile.menubar.MenuBarOwner;

/**
 * Base of the app's screens. A screen hosted by a GOBaseActivity (the main screen, or a modal
 * GCOneFragmentActivity) is reported to the metrics under getMetricsViewName() each time it becomes active.
 */
public abstract class GOFragment extends GCFragment implements GOMetricsNameProvider {

    /**
     * Set on each activation and cleared once the view is sent or the screen goes inactive, so
     * each activation gives at most one send.
     */
    private boolean metricsViewPending;

    /** False while the screen shows its own view in the centre of the menu bar, in the place of the default logo. */
    protected boolean displayDefaultLogoInMenubar = true;

    /** Marks the screen as the one shown; its metrics view is sent now, or once it has resumed. */
    @Override
    public void onFragmentActive() {
        super.onFragmentActive();
        // Activated before it has resumed, the send waits for onResume.
        metricsViewPending = true;
        sendPendingMetricsView();
    }

    @Override
    public void onFragmentInactive() {
        super.onFragmentInactive();
        // A screen that goes inactive before it resumes sends nothing.
        metricsViewPending = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends only a view still pending; resuming again without a new activation sends nothing.
        sendPendingMetricsView();
    }

    private void sendPendingMetricsView() {
        if (metricsViewPending && isResumed()) {
            // Cleared before the name is read, so a null or "NO_ANALYTICS" name also counts as
            // done.
            metricsViewPending = false;
            String viewName = getMetricsViewName();
            // A null name or "NO_ANALYTICS" leaves the screen out of the metrics.
            if (viewName != null && !"NO_ANALYTICS".equals(viewName)) {
                GOMetricsManager.from(getActivity()).sendView(viewName);
            }
        }
    }

    /** Called after an over-the-air data update, for the screen to reload what it shows. */
    public void refreshAtferOTA() {
    }

    /** Called on the back key; true when the screen handled it. */
    public boolean onBackPressed() {
        // By default it returns false, so the activity handles the back key.
        return false;
    }

    /** True when the screen is shown in a modal one-fragment activity rather than in the main screen. */
    public boolean isFragmentInModal() {
        // Any GCOneFragmentActivity host counts as modal.
        return getActivity() instanceof GCOneFragmentActivity;
    }

    /** The menu bar of the hosting activity (a MenuBarOwner); null in another host. */
    protected MenuBar getMenuBar() {
        // getActivity() is null before attach and after detach; that also gives null.
        return getActivity() instanceof MenuBarOwner ? ((MenuBarOwner) getActivity()).getMenuBar() : null;
    }

    protected View inflate(LayoutInflater inflater, int layoutResId, ViewGroup container) {
        // The container only supplies the layout params; the view isn't attached, since the
        // fragment manager adds it.
        return inflater.inflate(layoutResId, container, false);
    }

    /** Opens the screen fragmentClass (a GOFragment) over the screen from, with args. */
    @SuppressWarnings("unchecked")
    protected void startFragment(Fragment from, Class<?> fragmentClass, Bundle args) {
        ((GOBaseActivity) getActivity()).pushFragment((GOFragment) from, (Class<? extends GOFragment>) fragmentClass, args);
    }
}
