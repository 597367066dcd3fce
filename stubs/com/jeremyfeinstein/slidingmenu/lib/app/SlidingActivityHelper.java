// Stand-in for SlidingMenu's SlidingActivityHelper (a fork with a settable back-button handler; not served): puts
// the activity's content and behind views into its SlidingMenu and answers the back button.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.app.Activity;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingActivityHelper {

    /** Decides what back does; false leaves it to the activity. */
    public interface BackButtonHandler {
        boolean onBackButtonPressed(SlidingMenu slidingMenu);
    }

    private final Activity activity;
    private final SlidingMenu slidingMenu;
    private BackButtonHandler backButtonHandler;

    public SlidingActivityHelper(Activity activity) {
        this.activity = activity;
        slidingMenu = new SlidingMenu(activity);
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    public void setContentView(View view) {
        slidingMenu.setContent(view);
    }

    public void setBehindContentView(View view) {
        slidingMenu.setMenu(view);
    }

    public void setBackButtonHandler(BackButtonHandler handler) {
        backButtonHandler = handler;
    }

    /** True when back was used here: by the handler, or (without one) to close a shown menu. */
    public boolean onBackPressed() {
        if (backButtonHandler != null) {
            return backButtonHandler.onBackButtonPressed(slidingMenu);
        }
        if (slidingMenu.isMenuShowing() || slidingMenu.isSecondaryMenuShowing()) {
            slidingMenu.showContent();
            return true;
        }
        return false;
    }
}
