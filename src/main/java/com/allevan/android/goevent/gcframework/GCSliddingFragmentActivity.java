package com.allevan.android.goevent.gcframework;

import android.content.Context;

import com.allevan.android.goevent.goframework.manager.GOAudioManager;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

/**
 * An activity with sliding menus that also hands out the app's own services by name, as getSystemService does for
 * the system's: Context.AUDIO_SERVICE gives the app's audio player (GOAudioManager).
 */
public class GCSliddingFragmentActivity extends SlidingFragmentActivity {

    public Object getGoeventService(String name) {
        if (Context.AUDIO_SERVICE.equals(name)) {
            return GOAudioManager.from(this);
        }
        return getSystemService(name);
    }
}
