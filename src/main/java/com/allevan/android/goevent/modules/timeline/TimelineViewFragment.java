/*
 * Base screen for a timeline. When its view is created, it builds a ContinuousCalendarView and
 * gives it the column, row and content adapters that a subclass supplies. It then relays its own
 * onResume and onStop to that view.
 */
package com.allevan.android.goevent.modules.timeline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.modules.timeline.adapter.AbsContentAdapter;
import com.allevan.android.goevent.modules.timeline.adapter.HeaderAdapter;

/**
 * A screen showing a ContinuousCalendarView built from the subclass's data and adapters; the
 * calendar is told when the screen resumes and stops.
 */
public abstract class TimelineViewFragment extends GOFragment {

    protected TimelineView mTimeline;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view and new adapters are built each time the view is created; mTimeline keeps the
        // latest one.
        mTimeline = new ContinuousCalendarView(getActivity());
        mTimeline.setComponents(getColumnAdapter(), getRowAdapter(), getContentAdapter());
        return mTimeline;
    }

    @Override
    public void onResume() {
        super.onResume();
        // mTimeline stays null until onCreateView has run, so the lifecycle calls may arrive
        // before there is a view.
        if (mTimeline != null) {
            mTimeline.onResume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mTimeline != null) {
            mTimeline.onStop();
        }
    }

    protected abstract TimelineData getData();

    public abstract HeaderAdapter getColumnAdapter();

    public abstract HeaderAdapter getRowAdapter();

    public abstract AbsContentAdapter getContentAdapter();
}
