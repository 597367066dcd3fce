/*
 * Builds a horizontal bar of up to five slots (optional left button, custom left slot, centre,
 * custom right slot, optional right button) and installs it as the activity's action bar custom
 * view when the activity has an action bar. The three FrameLayout slots each hold at most one
 * view, swapped through replace, which detaches the view from any former parent first. The getters
 * return whatever was last set, or null after a slot was cleared.
 */
package com.allevan.android.goevent.root.mobile.menubar;

import android.app.ActionBar;
import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevan.android.goevent.goframework.manager.GOColorManager;

/**
 * The bar at the top of an activity (its action bar's view): the left button, a custom left button,
 * the centre view (by default the title, which the owner keeps up to date with setTitle), a custom
 * right button and the right button.
 */
public class MenuBar {

    private final LinearLayout barView;
    private final FrameLayout leftCustom;
    private final FrameLayout center;
    private final FrameLayout rightCustom;
    private final TextView titleView;
    /**
     * Each of these holds the view last put in its slot, or null when the slot was cleared.
     */
    private View centerView;
    private View customLeftButton;
    private View customRightButton;

    /**
     * Either button may be null and is then left out of the bar.
     */
    public MenuBar(Activity activity, ImageView leftButton, ImageView rightButton) {
        barView = new LinearLayout(activity);
        barView.setGravity(Gravity.CENTER_VERTICAL);
        leftCustom = new FrameLayout(activity);
        center = new FrameLayout(activity);
        rightCustom = new FrameLayout(activity);
        if (leftButton != null) {
            barView.addView(leftButton);
        }
        barView.addView(leftCustom);
        // Width 0 with weight 1 gives the centre all space the other slots leave, so the title
        // stays between the buttons whatever their widths.
        barView.addView(center, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        barView.addView(rightCustom);
        if (rightButton != null) {
            barView.addView(rightButton);
        }

        titleView = new TextView(activity);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(GOColorManager.from(activity).getColor("menubar_global"));
        titleView.setText(activity.getTitle());

        // getActionBar returns null when the theme has no action bar; the bar is then built but
        // this constructor does not show it.
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            // Hides the standard title so only the custom view's title is drawn.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(barView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Must come after titleView is built, since it puts titleView in the centre.
        resetCenterView();
    }

    /**
     * Updates titleView even while another view fills the centre; the new text shows after
     * resetCenterView.
     */
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public View getCenterView() {
        return centerView;
    }

    /**
     * Null leaves the centre empty.
     */
    public void setCenterView(View view) {
        centerView = replace(center, view);
    }

    /**
     * Shows the title again in the centre.
     */
    public void resetCenterView() {
        setCenterView(titleView);
    }

    public View getCustomLeftButton() {
        return customLeftButton;
    }

    public void setCustomLeftButton(View button) {
        customLeftButton = replace(leftCustom, button);
    }

    public View getCustomRightButton() {
        return customRightButton;
    }

    public void setCustomRightButton(View button) {
        customRightButton = replace(rightCustom, button);
    }

    /**
     * removeAllViews keeps one view per slot; a view still attached elsewhere must be removed,
     * since addView throws IllegalStateException for a view that has a parent. The view is made
     * visible in case it was hidden where it came from.
     */
    private static View replace(FrameLayout place, View view) {
        place.removeAllViews();
        if (view != null) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            view.setVisibility(View.VISIBLE);
            place.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
        return view;
    }
}
