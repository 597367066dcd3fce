package com.allevan.android.goevent.derivation;

import android.app.Fragment;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.GOSyncingFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FeatureHelperTest {

    @Test
    public void modalFragmentActivityShowsTheFragment() {
        Bundle args = new Bundle();
        args.putInt("com.allevan.android.goevent.extra.GOEVENT_ID", 7);
        GCOneFragmentActivity activity = Robolectric.buildActivity(GCOneFragmentActivity.class,
                FeatureHelper.createModalFragmentActivity(RuntimeEnvironment.getApplication(), GOSyncingFragmentTest.Screen.class, args))
                .setup().get();

        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.one_fragment_container);
        assertTrue(fragment instanceof GOSyncingFragmentTest.Screen);
        assertEquals(7, fragment.getArguments().getInt("com.allevan.android.goevent.extra.GOEVENT_ID"));
        assertTrue(((GOFragment) fragment).isFragmentInModal());
        ViewGroup container = activity.findViewById(R.id.one_fragment_container);
        assertEquals("screen", ((TextView) container.getChildAt(0)).getText().toString());
        // The shown screen is reported under its metrics name.
        assertTrue(ShadowLog.getLogsForTag("GOMetrics").stream().anyMatch(log -> log.msg.equals("view /test/screen")));
    }
}
