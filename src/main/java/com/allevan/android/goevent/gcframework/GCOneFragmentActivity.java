/*
 * Shows one fragment in a FrameLayout it builds itself, with its own MenuBar, and tells GCFragment
 * pages when they become active or inactive. The first fragment is made from the intent only on a
 * fresh start. replaceFragment swaps the page in place. pushFragment starts another instance of
 * this activity and sets screenPushed, so that onRestart reactivates the covered page when the
 * user comes back.
 */
package com.allevan.android.goevent.gcframework;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.goframework.GOBaseActivity;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.util.PermissionHelper;
import com.allevan.android.goevent.root.mobile.menubar.MenuBar;
import com.allevan.android.goevent.root.mobile.menubar.MenuBarOwner;

/**
 * Modal host of one fragment: the fragment class and its arguments come with the intent
 * (FeatureHelper.createModalFragmentActivity). Back goes to the fragment first; activity and permission results
 * go to the fragment, and permission results also to PermissionHelper. With PRESENT_AS_MODAL the activity
 * slides in from the bottom and out again.
 */
public class GCOneFragmentActivity extends Activity implements GOBaseActivity, MenuBarOwner {

    public static final String EXTRA_FRAGMENT_CLASS = "com.allevan.android.goevent.gcframework.extra.FRAGMENT_CLASS";
    /**
     * The Bundle may be absent; getBundleExtra then gives null, and the fragment starts with null
     * arguments.
     */
    public static final String EXTRA_FRAGMENT_ARGS = "com.allevan.android.goevent.gcframework.extra.FRAGMENT_ARGS";
    /**
     * Read in both onCreate and finish and false when absent, so intents from
     * createModalFragmentActivity or pushFragment, which never set it, keep the default
     * transitions.
     */
    public static final String EXTRA_PRESENT_AS_MODAL = "com.allevan.android.goevent.gcframework.extra.PRESENT_AS_MODAL";

    private static final String logTag = GCOneFragmentActivity.class.getSimpleName();

    /**
     * Set only by pushFragment and cleared in every onRestart, so returning from other activities
     * (a result or permission screen) does not reactivate the page.
     */
    private boolean screenPushed;
    private MenuBar menuBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.one_fragment_container);
        setContentView(container);
        // Built before the fragment is added, so getMenuBar is non-null when the fragment asks for
        // it.
        menuBar = new MenuBar(this, null, null);

        // After recreation the FragmentManager restores the fragment itself, and adding it again
        // would stack a second one; onFragmentActive is not called on that path.
        if (savedInstanceState == null) {
            if (isPresentedAsModal()) {
                // The new activity slides in while the one below stays in place.
                overridePendingTransition(R.anim.modal_slide_in, R.anim.modal_stay);
            }
            Fragment fragment = Fragment.instantiate(this, getIntent().getStringExtra(EXTRA_FRAGMENT_CLASS), getIntent().getBundleExtra(EXTRA_FRAGMENT_ARGS));
            // Marked active before the transaction commits, so before the fragment is attached.
            if (fragment instanceof GCFragment) {
                ((GCFragment) fragment).onFragmentActive();
            }
            getFragmentManager().beginTransaction().add(R.id.one_fragment_container, fragment).commit();
        }
    }

    private boolean isPresentedAsModal() {
        return getIntent().getBooleanExtra(EXTRA_PRESENT_AS_MODAL, false);
    }

    private Fragment getCurrentFragment() {
        return getFragmentManager().findFragmentById(R.id.one_fragment_container);
    }

    @Override
    public Fragment replaceFragment(Class<? extends GOFragment> fragmentClz, Bundle args) {
        try {
            Fragment oldFragment = getCurrentFragment();
            if (oldFragment instanceof GCFragment) {
                ((GCFragment) oldFragment).onFragmentInactive();
            }
            // getConstructor needs a public no-argument constructor; a missing one throws
            // NoSuchMethodException, which is caught below and gives null.
            GOFragment fragment = fragmentClz.getConstructor().newInstance();
            fragment.setArguments(args);
            fragment.onFragmentActive();
            // commitAllowingStateLoss does not throw after onSaveInstanceState, but then the swap
            // can be lost if the activity is recreated.
            getFragmentManager().beginTransaction().replace(R.id.one_fragment_container, fragment).commitAllowingStateLoss();
            return fragment;
        } catch (ReflectiveOperationException e) {
            Log.e(logTag, "Error replacing fragment", e);
            return null;
        }
    }

    /** Opens the new screen in a modal of its own, over this one. */
    @Override
    public void pushFragment(GOFragment oldFragment, Class<? extends GOFragment> fragmentClz, Bundle args) {
        Intent intent = new Intent(this, GCOneFragmentActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_CLASS, fragmentClz.getName());
        intent.putExtra(EXTRA_FRAGMENT_ARGS, args);
        startActivity(intent);
        // The old page stays in this activity under the new one, so it is only marked inactive
        // until onRestart.
        oldFragment.onFragmentInactive();
        screenPushed = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from a screen pushed over this one.
        Fragment fragment = getCurrentFragment();
        if (screenPushed && fragment instanceof GCFragment) {
            ((GCFragment) fragment).onFragmentActive();
        }
        screenPushed = false;
    }

    @Override
    public MenuBar getMenuBar() {
        return menuBar;
    }

    @Override
    public void resetMenuBar() {
        menuBar.resetCenterView();
        menuBar.setCustomRightButton(null);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Title changes can arrive while menuBar is still unset.
        if (menuBar != null) {
            menuBar.setTitle(title);
        }
    }

    @Override
    public boolean onFastBackgroundDrawingRequested() {
        return false;
    }

    @Override
    public String getMetricsViewName() {
        // The hosted fragment reports its own view.
        return "NO_ANALYTICS";
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getCurrentFragment();
        // The fragment consumes back by returning true; otherwise the default runs and finishes
        // this activity.
        if (!(fragment instanceof GOFragment && ((GOFragment) fragment).onBackPressed())) {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (isPresentedAsModal()) {
            // Called after super.finish so the exit animation replaces the default: this one
            // slides out over the unmoved screen below.
            overridePendingTransition(R.anim.modal_stay, R.anim.modal_slide_out);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            // Every result, whatever its requestCode, reaches the current fragment unchanged.
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Runs even when no fragment is shown, so helper-managed requests still complete.
        PermissionHelper.with(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
