package com.allevan.android.goevent.goframework;

import android.app.Fragment;
import android.os.Bundle;

import com.allevan.android.goevent.goframework.metrics.GOMetricsNameProvider;

/**
 * An activity that shows GOFragment screens: the main screen and the modal one-fragment activity.
 */
public interface GOBaseActivity extends GOMetricsNameProvider {

    /** Shows fragmentClz with args in place of the current screen and returns it (null on failure). */
    Fragment replaceFragment(Class<? extends GOFragment> fragmentClz, Bundle args);

    /** Shows fragmentClz with args over oldFragment, which back returns to. */
    void pushFragment(GOFragment oldFragment, Class<? extends GOFragment> fragmentClz, Bundle args);

    /** True when the activity wants its background drawn the fast (plain) way. */
    boolean onFastBackgroundDrawingRequested();
}
