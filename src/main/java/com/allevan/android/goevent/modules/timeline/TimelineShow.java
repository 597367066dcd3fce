/*
 * Plain holder for one timeline item: ids for opening its details, display texts, a tag color, and
 * a start time and duration in milliseconds exposed through ContinuousAdapter.Timed. The fields
 * are public and mutable; the fragment shifts timeStart by a day for shows after midnight.
 */
package com.allevan.android.goevent.modules.timeline;

import com.allevan.android.goevent.modules.timeline.adapter.ContinuousAdapter;

public class TimelineShow implements ContinuousAdapter.Timed {

    public int id;
    public String title;
    public String subtitle;
    public int objectType;
    public long timeStart;
    public long duration;
    public int tagColor;


    public TimelineShow(int id, String title, String subtitle, int objectType, long timeStart, long duration, int tagColor) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.objectType = objectType;
        this.timeStart = timeStart;
        this.duration = duration;
        this.tagColor = tagColor;
    }

    @Override
    public long getDuration() {
        return duration;
    }


    @Override
    public long getTimeStart() {
        return timeStart;
    }
}
