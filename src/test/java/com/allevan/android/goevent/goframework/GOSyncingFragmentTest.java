package com.allevan.android.goevent.goframework;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GOSyncingFragmentTest {

    /** A small syncing screen recording what it is asked to show. */
    public static class Screen extends GOSyncingFragment {

        public final List<String> shown = new ArrayList<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView view = new TextView(getActivity());
            view.setText("screen");
            return view;
        }

        @Override
        protected Intent getSyncingIntent() {
            return new Intent().setClassName(getActivity(), "com.allevan.android.goevent.SyncService");
        }

        @Override
        protected void onShowLoading(boolean refreshing, Bundle data) {
            shown.add("loading " + refreshing);
        }

        @Override
        protected void onShowData(boolean refreshing, Bundle data) {
            shown.add("data " + refreshing + " " + data.getString("result"));
        }

        @Override
        protected void onShowError(boolean refreshing, Bundle error) {
            shown.add("error " + refreshing);
        }

        @Override
        public String getMetricsViewName() {
            return "/test/screen";
        }
    }

    @Test
    public void syncServiceResultsAreShown() {
        Application app = RuntimeEnvironment.getApplication();
        GCOneFragmentActivity activity = Robolectric.buildActivity(GCOneFragmentActivity.class,
                FeatureHelper.createModalFragmentActivity(app, Screen.class, null)).setup().get();
        Screen screen = (Screen) activity.getFragmentManager().findFragmentById(R.id.one_fragment_container);

        List<Intent> started = shadowOf(app).getAllStartedServices();
        Intent sync = started.get(started.size() - 1);
        assertEquals("com.allevan.android.goevent.SyncService", sync.getComponent().getClassName());
        ResultReceiver receiver = sync.getParcelableExtra(GOSyncingFragment.STATUS_RECEIVER);
        Bundle data = new Bundle();
        data.putString("result", "videos");
        receiver.send(GOSyncingFragment.STATUS_FINISHED, data);
        receiver.send(GOSyncingFragment.STATUS_ERROR, Bundle.EMPTY);
        shadowOf(activity.getMainLooper()).idle();

        assertEquals(asList("loading true", "data true videos", "error true"), screen.shown);
    }
}
