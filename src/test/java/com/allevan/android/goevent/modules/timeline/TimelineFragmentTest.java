/*
 * Fills the database with venues, artists and shows, opens TimelineFragment for one day in the
 * modal host, and checks the grid it builds. The checks cover hour columns, venue rows, cell
 * positions and sizes, the tag filter, the now line and the scroll to it. setUp's venues and
 * artists are shared, and each test adds its own Shows rows. Every position follows one rule,
 * checked in nowLineAndScrollFollowTheClock: 120 px an hour, plus one px per whole hour passed and
 * one leading px.
 */
package com.allevan.android.goevent.modules.timeline;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.modules.timeline.adapter.ContinuousAdapter;
import com.allevan.android.goevent.root.GoeventApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimelineFragmentTest {

    /**
     * Milliseconds in an hour, used to build show times and to feed getTimeLinePosition.
     */
    private static final long HOUR = 60 * 60 * 1000;

    private Application app;
    private GCOneFragmentActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ((GoeventApplication) app).flushManagers();
        // sort_order puts Lake Stage before Barn, the row order asserted later.
        sql("INSERT INTO Venues (_id, title, sort_order) VALUES (11, 'Lake Stage', 1), (12, 'Barn', 2)");
        // Tags are stored as text; Night Swimmers and Moon Crew carry tag 2, the tag
        // restrictedTagsKeepTheirShowsOnly filters on.
        sql("INSERT INTO Artists (_id, title, tags) VALUES (21, 'Night Swimmers', '2'), (22, 'Early Birds', '1'), (23, 'Moon Crew', '2')");
    }

    @Test
    public void dayTimelinePlacesShowsByVenueAndTime() {
        // Show 32 runs across midnight, and show 33 has the next day's date_start yet is expected
        // on the 20 July timeline.
        sql("INSERT INTO Shows (_id, object_type, object_id, date_start, time_start, date_end, time_end, venue_id) VALUES "
                + "(31, 2, 22, '2016-07-20', '20:00', '2016-07-20', '21:30', 11), "
                + "(32, 2, 21, '2016-07-20', '23:30', '2016-07-21', '01:00', 12), "
                + "(33, 2, 23, '2016-07-21', '01:30', '2016-07-21', '02:30', 12)");
        TimelineFragment timeline = open(GCSQLiteUtils.dateFromSQLiteDate("2016-07-20"), null);

        // Columns run from the hour of the earliest start to the hour of the latest end, wrapping
        // past midnight: 20:00 to 02:30 gives seven labels.
        assertEquals(asList("20h", "21h", "22h", "23h", "00h", "01h", "02h"), labels(timeline.getData().getColumns()));
        assertEquals(asList("Lake Stage", "Barn"), labels(timeline.getData().getRows()));
        // Row headers carry the venue id, so a row can be traced to its Venues row.
        assertEquals(12, ((HeaderContent) timeline.getData().getRows().get(1)).id);

        // 120 px an hour plus a pixel per hour line: the show at 01:30 (after midnight, on the
        // day's end) begins 5.5 hours after 20:00, in the second venue's row.
        View moonCrew = cell(timeline, "Moon Crew");
        // 01:30 is 5.5 h after 20:00: 5.5 × 120 = 660 px, plus the five hour lines passed and the
        // leading pixel.
        assertEquals(1 + 660 + 5, moonCrew.getLeft());
        assertEquals(1 + 64 + 1, moonCrew.getTop());
        View nightSwimmers = cell(timeline, "Night Swimmers");
        // 23:30 is 3.5 h in: 420 px + 3 lines + 1. Its 90 minutes give 180 px, plus the midnight
        // line it crosses.
        assertEquals(1 + 420 + 3, nightSwimmers.getLeft());
        assertEquals(180 + 1, nightSwimmers.getWidth());
        // The subtitle shows the start time, not the end.
        assertEquals("23:30", ((TextView) nightSwimmers.findViewById(R.id.subtitle)).getText().toString());
        // Not today: no now line.
        assertEquals(View.GONE, whatson(timeline).getVisibility());

        moonCrew.performClick();
        // The click starts a detail screen in the modal host, with the type and object id taken
        // from show 33's row.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        Bundle args = detail.getBundleExtra(GCOneFragmentActivity.EXTRA_FRAGMENT_ARGS);
        assertEquals(2, args.getInt("com.allevan.android.goevent.extra.GOEVENT_TYPE"));
        assertEquals(23, args.getInt("com.allevan.android.goevent.extra.GOEVENT_ID"));
    }

    @Test
    public void restrictedTagsKeepTheirShowsOnly() {
        sql("INSERT INTO Shows (_id, object_type, object_id, date_start, time_start, date_end, time_end, venue_id) VALUES "
                + "(31, 2, 22, '2016-07-20', '20:00', '2016-07-20', '21:30', 11), "
                + "(32, 2, 21, '2016-07-20', '23:30', '2016-07-21', '01:00', 12)");
        Bundle args = new Bundle();
        // Only tag 2 is allowed: Early Birds, tag 1, drops out, and so does Lake Stage, whose only
        // show was theirs, instead of staying as an empty row.
        args.putIntArray("com.allevan.android.goevent.goframework.args.RESTRICTED_TAG_IDS", new int[]{2});
        TimelineFragment timeline = open(GCSQLiteUtils.dateFromSQLiteDate("2016-07-20"), args);

        assertEquals(asList("Barn"), labels(timeline.getData().getRows()));
        // One cell is left, Night Swimmers in the Barn row.
        assertEquals(1, timeline.mTimeline.getContentView().getChildCount());
    }

    @Test
    public void nowLineAndScrollFollowTheClock() {
        // One show from three hours ago to three hours ahead, on the festival day it belongs to.
        Date start = new Date(System.currentTimeMillis() - 3 * HOUR);
        // The show's own start time decides the day to open: one starting before 06:00 is opened
        // on the previous day. For example, a start at 02:15 opens yesterday.
        String startTime = new SimpleDateFormat("HH:mm", Locale.US).format(start);
        Date day = startTime.compareTo("06:00") < 0 ? GCDateUtils.dateByAddingDays(start, -1) : start;
        Date end = new Date(start.getTime() + 6 * HOUR);
        // Dates and times are stored separately, so a show crossing midnight gets its end's own
        // date.
        sql("INSERT INTO Shows (_id, object_type, object_id, date_start, time_start, date_end, time_end, venue_id) VALUES (31, 2, 21, '"
                + GCSQLiteUtils.sqliteDateString(start) + "', '" + startTime + "', '" + GCSQLiteUtils.sqliteDateString(end) + "', '"
                + new SimpleDateFormat("HH:mm", Locale.US).format(end) + "', 11)");
        TimelineFragment timeline = open(GCSQLiteUtils.dateFromSQLiteDate(GCSQLiteUtils.sqliteDateString(day)), null);
        ContinuousCalendarView calendar = (ContinuousCalendarView) timeline.mTimeline;

        // The time-to-pixel rule: a pixel per 30 s (120 px an hour), a pixel per whole hour and a
        // leading one.
        assertEquals(1, calendar.getTimeLinePosition(HOUR, HOUR));
        // 2.5 h after the first time: 300 px + 2 hour lines + 1.
        assertEquals(1 + 300 + 2, calendar.getTimeLinePosition(HOUR + 150 * 60 * 1000, HOUR));
        // 6 h: 720 px + 6 lines + 1.
        assertEquals(1 + 720 + 6, calendar.getTimeLinePosition(HOUR + 6 * HOUR, HOUR));

        // The opened day contains the current time, so the now line is shown.
        assertEquals(View.VISIBLE, whatson(timeline).getVisibility());
        // On resume the calendar scrolls to centre the now line.
        ContentView content = timeline.mTimeline.getContentView();
        // The adapter's begin time is the grid's left edge; only its time of day is compared with
        // now.
        long firstTime = ((ContinuousAdapter) content.getLayout().getAdapter()).getBeginTime().getTime();
        long nowTime = GCDateUtils.getDayMilliseconds(new Date());
        // A time of day after midnight is smaller than the begin time, so a day is added to keep
        // it to the right: 01:00 against a 22:00 begin becomes 25:00.
        nowTime += nowTime < firstTime ? 24 * HOUR : 0;
        int expected = calendar.getTimeLinePosition(nowTime, firstTime) - content.getWidth() / 2;
        // Up to 2 px of rounding are allowed between the actual scroll and the centre computed
        // here.
        assertTrue(content.getScrollX() + " vs " + expected, Math.abs(content.getScrollX() - expected) <= 2);
    }

    /**
     * The caller's bundle is changed in place by adding the date. setup runs the activity to
     * resumed, then a second of looper time lets the data load and the grid lay out.
     */
    private TimelineFragment open(Date day, Bundle extraArgs) {
        Bundle args = extraArgs == null ? new Bundle() : extraArgs;
        args.putSerializable("com.allevan.android.goevent.DATE", day);
        activity = Robolectric.buildActivity(GCOneFragmentActivity.class,
                FeatureHelper.createModalFragmentActivity(app, TimelineFragment.class, args)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return (TimelineFragment) activity.getFragmentManager().findFragmentById(R.id.one_fragment_container);
    }

    /**
     * Writes straight to the app's database; tests call it before open so the fragment loads the
     * rows.
     */
    private void sql(String sql) {
        GOSQLiteProvider.getInstance(app).getDatabase().execSQL(sql);
    }

    private static List<String> labels(List<Object> headers) {
        List<String> labels = new ArrayList<>();
        for (Object header : headers) {
            labels.add(((HeaderContent) header).label);
        }
        return labels;
    }

    /**
     * Matches on the title view's text and fails the test when no child has it; every child must
     * have an R.id.title TextView or the cast fails.
     */
    private static View cell(TimelineFragment timeline, String title) {
        ViewGroup content = timeline.mTimeline.getContentView();
        for (int i = 0; i < content.getChildCount(); i++) {
            View cell = content.getChildAt(i);
            if (title.equals(((TextView) cell.findViewById(R.id.title)).getText().toString())) {
                return cell;
            }
        }
        throw new AssertionError("No cell " + title);
    }

    /**
     * The now line is a direct child of the calendar view, not of its content view.
     */
    private static TimeLineWhatson whatson(TimelineFragment timeline) {
        for (int i = 0; i < timeline.mTimeline.getChildCount(); i++) {
            if (timeline.mTimeline.getChildAt(i) instanceof TimeLineWhatson) {
                return (TimeLineWhatson) timeline.mTimeline.getChildAt(i);
            }
        }
        throw new AssertionError("No now line");
    }
}
