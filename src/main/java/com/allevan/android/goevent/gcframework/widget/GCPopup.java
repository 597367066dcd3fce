package com.allevan.android.goevent.gcframework.widget;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A popup of the menu bar: a panel holding one fragment over a footer. It starts hidden; show() and hide() tell
 * its fragment, when that is a GCPopupListener, that it opens or closes.
 */
public class GCPopup extends LinearLayout {

    /** A fragment shown in a popup, told when the popup opens and closes. */
    public interface GCPopupListener {
        void onOpen();

        void onClose();
    }

    private final FrameLayout contentLayout;
    private final LinearLayout footerLayout;
    private Fragment fragment;

    public GCPopup(Activity activity) {
        super(activity);
        setOrientation(VERTICAL);
        // As a clickable view it takes taps on its area, so they don't reach the views underneath.
        setClickable(true);
        setVisibility(GONE);
        contentLayout = new FrameLayout(activity);
        // The fragment transaction finds its container by id, so the container needs a unique one.
        contentLayout.setId(View.generateViewId());
        addView(contentLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        footerLayout = new LinearLayout(activity);
        footerLayout.setOrientation(VERTICAL);
        addView(footerLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public ViewGroup getFooterLayout() {
        return footerLayout;
    }

    public void addFooterView(View view) {
        footerLayout.addView(view);
    }

    /** Puts fragment in the popup (in place of the previous one); the popup must be in activity's window. */
    public void setFragment(Fragment fragment, Activity activity) {
        this.fragment = fragment;
        // commitAllowingStateLoss doesn't throw once the activity's state is saved, but the change
        // may then be lost on restore.
        activity.getFragmentManager().beginTransaction().replace(contentLayout.getId(), fragment).commitAllowingStateLoss();
    }

    public boolean isShowing() {
        // Only VISIBLE counts as showing; INVISIBLE and GONE are both hidden.
        return getVisibility() == VISIBLE;
    }

    public void show() {
        setVisibility(VISIBLE);
        // The fragment is told only once its view exists; a fragment without a view yet misses
        // this call.
        if (fragment instanceof GCPopupListener && fragment.getView() != null) {
            ((GCPopupListener) fragment).onOpen();
        }
    }

    public void hide() {
        setVisibility(GONE);
        // The fragment is told on hiding only when its view exists, as on showing.
        if (fragment instanceof GCPopupListener && fragment.getView() != null) {
            ((GCPopupListener) fragment).onClose();
        }
    }
}
