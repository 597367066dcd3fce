package com.allevan.android.goevent.gcframework.widget;

import android.util.SparseArray;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.goframework.manager.GOColorManager;

/**
 * Keeps the menu bar's popups, by id, in the popup frame (at its top) and shows at most one at a time, placed under
 * the button that opens it: centred on the button's x as far as the frame allows.
 */
public class GCPopupDisplayHelper {

    private final ViewGroup popupFrame;
    private final SparseArray<GCPopup> popups = new SparseArray<>();

    public GCPopupDisplayHelper(ViewGroup popupFrame) {
        this.popupFrame = popupFrame;
    }

    public void addPopup(GCPopup popup, int popupId) {
        // popupId is the key that togglePopup, getPopup and isPopupVisible look it up by.
        popups.put(popupId, popup);
        // A popup is a panel over the screen, its footer in the buttons' colour.
        popup.setBackgroundColor(GOColorManager.from(popupFrame.getContext()).getColor("application_general_background"));
        popup.getFooterLayout().setBackgroundColor(GOColorManager.from(popupFrame.getContext()).getColor("button_background"));
        int width = popupFrame.getResources().getDimensionPixelSize(R.dimen.popup_width);
        // The width is fixed and the popup is anchored top-left; togglePopup sets the horizontal
        // place through leftMargin.
        popupFrame.addView(popup, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
    }

    public GCPopup getPopup(int popupId) {
        return popups.get(popupId);
    }

    public boolean isPopupVisible(int popupId) {
        GCPopup popup = popups.get(popupId);
        return popup != null && popup.isShowing();
    }

    /** Shows the popup under the x position arrowX, hiding the one shown; hides it when it is the one shown. */
    public void togglePopup(int popupId, int arrowX) {
        GCPopup popup = popups.get(popupId);
        if (popup == null) {
            return;
        }
        if (popup.isShowing()) {
            popup.hide();
            return;
        }
        // The other popup is hidden first, so at most one shows.
        hideVisiblePopup();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) popup.getLayoutParams();
        // The width is capped to the frame, so a popup wider than the frame still starts at 0.
        int width = Math.min(params.width, popupFrame.getWidth());
        // For a 1080 frame and a 600 popup, arrowX 900 gives 600, capped to 480; arrowX 100 gives
        // -200, raised to 0.
        params.leftMargin = Math.max(0, Math.min(arrowX - width / 2, popupFrame.getWidth() - width));
        popup.setLayoutParams(params);
        // Brought to the front so it draws above the other popups in the frame.
        popup.bringToFront();
        popup.show();
    }

    /** Hides the popup shown; true when there was one. */
    public boolean hideVisiblePopup() {
        for (int i = 0; i < popups.size(); i++) {
            // Stops at the first popup shown, since togglePopup lets only one show at a time.
            if (popups.valueAt(i).isShowing()) {
                popups.valueAt(i).hide();
                return true;
            }
        }
        return false;
    }
}
