// Stand-in for SlidingMenu's SlidingFragmentActivity (not served): a support FragmentActivity whose window holds a
// SlidingMenu, the content view above and the behind view (the menu) beneath.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Keeps no open-menu state across recreation, unlike the library activity, which saves whether a
 * menu was shown.
 */
public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingActivityHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new SlidingActivityHelper(this);
        super.setContentView(helper.getSlidingMenu());
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, helper.getSlidingMenu(), false));
    }

    @Override
    public void setContentView(View view) {
        helper.setContentView(view);
    }

    public void setBehindContentView(int layoutResID) {
        setBehindContentView(getLayoutInflater().inflate(layoutResID, helper.getSlidingMenu(), false));
    }

    public void setBehindContentView(View view) {
        helper.setBehindContentView(view);
    }

    public SlidingMenu getSlidingMenu() {
        return helper.getSlidingMenu();
    }

    public SlidingActivityHelper getSlidingHelper() {
        return helper;
    }

    @Override
    public void onBackPressed() {
        if (!helper.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
