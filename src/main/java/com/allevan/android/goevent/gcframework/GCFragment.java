package com.allevan.android.goevent.gcframework;

import android.app.Fragment;

/**
 * Base fragment that its host tells when it becomes the page the user is on (active) and when it stops being it
 * (inactive), e.g. while a menu covers it.
 */
public class GCFragment extends Fragment {

    public void onFragmentActive() {
    }

    public void onFragmentInactive() {
    }
}
