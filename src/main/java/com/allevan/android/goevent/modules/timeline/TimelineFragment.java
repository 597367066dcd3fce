/*
 * Loads one day's shows from the local SQLite database, grouped into one row per venue, and
 * supplies them to a continuous timeline as column, row and content adapters. getContinuousData
 * runs the query, builds rows of TimelineShow items and computes hourly column headers and the
 * time range. It then moves shows that fall before the range start onto the next day. getData
 * caches the result so that all three adapters share it. On resume, the view is scrolled to the
 * current time.
 */
package com.allevan.android.goevent.modules.timeline;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.sqlite.GCCursor;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.goframework.GODetailsIntent;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.tag.ListTagFormatter;
import com.allevan.android.goevent.goframework.tag.filtered.ListFilteredTagFormatter;
import com.allevan.android.goevent.goframework.tag.restricted.ListRestrictedTagFormatter;
import com.allevan.android.goevent.modules.timeline.adapter.AbsContentAdapter;
import com.allevan.android.goevent.modules.timeline.adapter.ContinuousAdapter;
import com.allevan.android.goevent.modules.timeline.adapter.HeaderAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class TimelineFragment extends TimelineViewFragment {

    /**
     * Milliseconds in one day, used to wrap times of day past midnight.
     */
    private static final int DAY_DURATION = 1000 * 60 * 60 * 24;
    private TimelineData continuousData;
	private Date rangeStart;
	private Date rangeEnd;
	private Date firstShowDate;
    private Date lastShowDate;
    protected Date mDate;
    /**
     * Row passed to scrollTo. It stays -1 in this class, which keeps the current vertical scroll.
     */
    private int rowIndex = -1;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shown day comes from this argument; it drives both the query date and the metrics
        // name.
        mDate = (Date) getArguments().getSerializable("com.allevan.android.goevent.DATE");
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
		if (mTimeline != null) {
			mTimeline.setDayDate(mDate);
		}
    }


    @Override
    public void onResume() {
        super.onResume();
        if(mTimeline != null) {
            // Posted instead of run directly, so the scroll happens on a later pass of the main
            // thread's message queue.
            mTimeline.post(scrollToNowRunnable);
        }
    }


    @Override
    protected TimelineData getData() {
        // Built once; the first call runs the database query and fills the range and show-date
        // fields.
        if (this.continuousData == null) {
            this.continuousData = getContinuousData();
        }
        return this.continuousData;
    }


	protected String getContinuousQuery(final Context c) {
        // Shows without an end time get their start plus 75 minutes, for both the end date and the
        // end time. The ##TAG_FILTER## marker is filled in later by sqliteRequestsFormat from the
        // tag formatter. Rows are grouped by venue, with venues that have a sort order first, then
        // ordered by start date, start time and title.
        return String.format(Locale.US, "" +
				"SELECT " +
					"ShowsExtended.object_id     AS Id, " +
					"ShowsExtended.object_type   AS ObjectType, " +
					"ShowsExtended.object_title         AS Title, " +
                    "ShowsExtended.ref_date      AS RefDate, " +
					"Venues._id                  AS VenueId, " +
					"Venues.title                AS VenueTitle, " +
					"ShowsExtended.date_start    AS ShowDateStart, " +
					"ShowsExtended.time_start    AS ShowTimeStart, " +
					"CASE WHEN ShowsExtended.time_end IS NULL THEN DATE(DATETIME(ShowsExtended.date_start, ShowsExtended.time_start, '+75 minutes')) " +
							"ELSE ShowsExtended.date_end " +
					"END AS ShowDateEnd, " +
					"CASE WHEN ShowsExtended.time_end IS NULL THEN time(ShowsExtended.time_start, '+75 minutes')  " +
							"ELSE ShowsExtended.time_end  " +
					"END AS ShowTimeEnd, " +
					"ShowsExtended.tags          AS Tags, " +
					"1                           AS TagType " +
				"FROM ShowsExtended, Venues " +
				"WHERE ShowsExtended.venue_id = Venues._id " +
					"AND ShowsExtended.ref_date = date('%1$s') " +
					"##TAG_FILTER## " +
				"ORDER BY Venues.sort_order IS NULL ASC, Venues.sort_order ASC, Venues.title COLLATE LOCALIZED ASC, " +
					"ShowsExtended.date_start, " +
					"ShowsExtended.time_start, " +
					"Title COLLATE LOCALIZED ASC", GCSQLiteUtils.sqliteDateString(this.mDate));
	}

    /**
    * Shows starting before the range start are moved one day ahead.
    */
    protected void adjustTimesAfterMidnight(final TimelineData data) {
        // Changes the content lists in place, and must run after computeHeaderTimesAndTimeRange,
        // which sets rangeStart. With a range start of 18:00 and a show starting at 01:00, the
        // show becomes 25:00 and so lies after the start.
        long rangeStartLong = this.rangeStart.getTime();
        for (List<Object> row : data.getContent()) {
            for (final Iterator<Object> iterator = row.iterator(); iterator.hasNext(); ) {
                TimelineShow show = (TimelineShow)iterator.next();
                if(show.timeStart < rangeStartLong) {
                   show.timeStart += DAY_DURATION;
                }
            }
        }
    }


    protected void computeHeaderTimesAndTimeRange(List<Object> timeHeaderData, long rangeBegin, long rangeEnd) {
        Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.setTimeInMillis(rangeBegin);
        // Clearing the minutes, seconds and milliseconds truncates the start down to the whole
        // hour, e.g. 18:40 becomes 18:00.
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        this.rangeStart = calendar.getTime();
        rangeBegin = calendar.getTimeInMillis();
        Date printDate = new Date();
        // Adds one header per hour from the truncated start while it is before the end. For
        // example, 18:00 to 21:10 gives headers for 18, 19, 20 and 21. Each header id is the
        // hour's milliseconds cast to int.
        while(rangeBegin < rangeEnd) {
            printDate.setTime(rangeBegin);
            HeaderContent headerContent = new HeaderContent((int) rangeBegin, GCDateUtils.formatDate(getActivity(), GCDateUtils.DateFormat.HHh, printDate));
            timeHeaderData.add(headerContent);
            rangeBegin += 60 * 60 * 1000;
        }
        // The end keeps its exact value and is not rounded to an hour.
        this.rangeEnd = new Date(rangeEnd);
    }


    @Override
    public HeaderAdapter getColumnAdapter() {
        return new HeaderAdapter(getActivity(), R.layout.timeline_column_header,
                new TextViewHeaderDresser(), getData().getColumns(), null);
    }


    @Override
    public HeaderAdapter getRowAdapter() {
        return new HeaderAdapter(getActivity(), R.layout.timeline_row_header,
                new VenueRowHeaderDresser(), getData().getRows(), null);
    }


    @Override
    public AbsContentAdapter getContentAdapter() {
        // getData() is evaluated before the range fields in this argument list, so even the first
        // call passes filled-in range and show dates.
        return new ContinuousAdapter(getActivity(), R.layout.timeline_content_cell,
                new ContinuousContentDresser(), getData().getContent(),
                this.rangeStart, this.rangeEnd,this.firstShowDate, this.lastShowDate, showClickListener);
    }


	public static class ContinuousContentDresser implements ViewDresser.ContentDresser {
		@Override
		public void dressView(CompoundIndex position, Object content, View convertView, ViewGroup parent) {
			// Content must be a TimelineShow and the view a ContinuousContentCell inflated from
			// timeline_content_cell; other types throw on the cast.
			final TimelineShow show = (TimelineShow)content;
			final ContinuousContentCell cell = (ContinuousContentCell) convertView;
			cell.dress(show);

			View tagView = cell.findViewById(R.id.tag_view);
			tagView.setBackgroundColor(show.tagColor);
		}


		@Override
		public void afterInflateView(View view, Object content) {
			ContinuousContentCell cell = (ContinuousContentCell)view;
			// init has to run here, before any dressView call, because it looks up the text views
			// that dress writes to.
			cell.init();

			((TextView)cell.findViewById(R.id.title)).setTextColor(GOColorManager.from(view.getContext()).getColor("timeline_content_title"));
			((TextView)cell.findViewById(R.id.subtitle)).setTextColor(GOColorManager.from(view.getContext()).getColor("timeline_content_text"));
		}
	}


    public TimelineData getContinuousData() {
        // Bounds start at the extreme values so that the first valid show sets both the minimum
        // and the maximum.
        long    rangeBegin = Long.MAX_VALUE;
        long    rangeEnd = Long.MIN_VALUE;
        long    maxDate = Long.MIN_VALUE;
        List<Object> timeHeaderData = null;
        Date    showTimeStartObject;
        Date    showDateStartObject;
		Date    showTimeEndObject;
		Date    showDateEndObject;
		String  showTitle;
		int     tagColor;
		Date refDate;

        Bundle arguments = getArguments();
		ListTagFormatter tagFormatter;
        // Restricted tag ids take precedence. Without them, exclude ids are passed along with the
        // filter ids when present; otherwise only the filter ids are used.
        if(arguments == null || !arguments.containsKey("com.allevan.android.goevent.goframework.args.RESTRICTED_TAG_IDS")) {

			if(arguments == null || !arguments.containsKey("com.allevan.android.goevent.goframework.args.EXCLUDE_TAG_IDS")) {
				tagFormatter = new ListFilteredTagFormatter(getActivity(), null, arguments == null ? null : arguments.getIntArray("com.allevan.android.goevent.goframework.args.FILTER_TAG_IDS"), 1, 51300, false);
			} else {
				tagFormatter = new ListFilteredTagFormatter(getActivity(), null,
                        arguments.getIntArray("com.allevan.android.goevent.goframework.args.FILTER_TAG_IDS"),
                        arguments.getIntArray("com.allevan.android.goevent.goframework.args.EXCLUDE_TAG_IDS"),
                        1, 51300, false);
			}
        } else {
            tagFormatter = new ListRestrictedTagFormatter(getActivity(), null, arguments.getIntArray("com.allevan.android.goevent.goframework.args.RESTRICTED_TAG_IDS"), 1, 51300);
        }
		String timelineQuery = GCSQLiteUtils.sqliteRequestsFormat(getContinuousQuery(getActivity()), tagFormatter);
        Cursor cursor = GCSQLiteUtils.rawQuery(GOSQLiteProvider.getInstance(getActivity()).getDatabase(), timelineQuery);
		TimelineData data = null;
		// A null cursor gives null data. An empty cursor gives empty data, and the range and last
		// show date stay unset.
		if (cursor != null) {
			data = new TimelineData();
			if (cursor.moveToFirst()) {
				int     previousVenueId = -1;
                int     venueId;
				List<Object> innerData = null;
				do {

                    refDate = GCCursor.getDate(cursor, "RefDate");

                    // Only the first row's reference date is kept.
                    if(this.firstShowDate == null) {
                        this.firstShowDate = refDate;
                    }

					// Generate inner content
					venueId = GCCursor.getInt(cursor, "VenueId");
					// A new row header and its list begins when the venue changes.
					if (previousVenueId != venueId) {
						String venueTitle = GCCursor.getString(cursor, "VenueTitle");
						// Relies on the query's ordering to keep each venue's rows together. A
						// venue whose rows were split would get two rows.
						data.addRowHeader(new HeaderContent(venueId, venueTitle));
						innerData = new ArrayList<>();
						data.addContinuousInnerContent(innerData);
					}

					int showId = GCCursor.getInt(cursor, "Id");
					int objectType = GCCursor.getInt(cursor, "ObjectType");
					showDateStartObject = GCCursor.getDate(cursor, "ShowDateStart");
					showTimeStartObject = GCCursor.getTime(cursor, "ShowTimeStart");
					showDateEndObject = GCCursor.getDate(cursor, "ShowDateEnd");
					showTimeEndObject = GCCursor.getTime(cursor, "ShowTimeEnd");
					showTitle = GCCursor.getString(cursor, "Title");
					tagColor = tagFormatter.getTagColorForCurrentItem(getContext(), cursor);


					// Rows missing any start or end part are left out of both the content and the
					// range.
					if (showDateStartObject != null && showTimeStartObject != null && showDateEndObject != null && showTimeEndObject != null) {
                        String subtitle = GCDateUtils.formatDate(getActivity(), GCDateUtils.DateFormat.HHmm, showTimeStartObject);
                        long duration;
                        // An end at or before the start wraps past midnight. For example, a start
                        // of 23:00 and an end of 00:30 give 24h - 23h + 0.5h = 1.5h. Equal times
                        // give a full day.
                        if (showTimeStartObject.before(showTimeEndObject)) {
                           duration = showTimeEndObject.getTime() - showTimeStartObject.getTime();
                        }
                        else {
                            duration = DAY_DURATION - showTimeStartObject.getTime() + showTimeEndObject.getTime();
                        }
						// timeStart holds the time-of-day value; adjustTimesAfterMidnight may
						// later add a day to it.
						TimelineShow show =  new TimelineShow(showId, showTitle, subtitle, objectType, showTimeStartObject.getTime(), duration, tagColor);
						// Every venue's row list is still created when its shows are skipped
						// for missing dates, so a venue can have an empty row.
						innerData.add(show);

                        // Range bounds are kept relative to the reference date
						long refDateMillis = refDate.getTime();
						// Each bound is the date plus the time minus the reference date, so a show
						// ending on the day after the reference date yields more than one day's
						// milliseconds.
						rangeBegin = Math.min(rangeBegin, showDateStartObject.getTime() + showTimeStartObject.getTime() - refDateMillis);
						rangeEnd   = Math.max(rangeEnd  , showDateEndObject.getTime()   + showTimeEndObject.getTime()   - refDateMillis);
                        if(showDateEndObject.getTime() > maxDate) {
                            maxDate = showDateEndObject.getTime();
                        }
					}
					previousVenueId = venueId;

				} while (cursor.moveToNext());
                // maxDate is still Long.MIN_VALUE here when no show had complete dates.
                this.lastShowDate = new Date(maxDate);

                timeHeaderData = data.getColumns();
                computeHeaderTimesAndTimeRange(timeHeaderData, rangeBegin, rangeEnd);
                // Must follow computeHeaderTimesAndTimeRange, which sets the rangeStart used for
                // the shift.
                adjustTimesAfterMidnight(data);
			}
			cursor.close();
		}
		return data;
	}


    @Override
    public String getMetricsViewName() {
        // The metrics path ends with the shown day in SQLite date form.
        return String.format(Locale.US, "/schedule/timeline/%s", GCSQLiteUtils.sqliteDateString(mDate));
    }

	private View.OnClickListener showClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			CompoundIndex position = new CompoundIndex();
			position.fromInt(v.getId());
			// The view id encodes a row and an inner index through CompoundIndex.
			final TimelineShow show = (TimelineShow) getData().getInnerContent(position.index).get(position.innerIndex);
			// Opens the details screen for the show's object type and id.
			Intent itemDetail = GODetailsIntent.createIntent(v.getContext(), show.objectType, show.id);
			startActivity(itemDetail);
		}
	};

    private Runnable scrollToNowRunnable = new Runnable() {
        @Override
        public void run() {
            // Expects the fragment's timeline to be a ContinuousCalendarView backed by a
            // ContinuousAdapter; any other type throws on the cast.
            ContinuousCalendarView mTimeline = (ContinuousCalendarView) TimelineFragment.this.mTimeline;
            ContinuousAdapter continuousAdapter = (ContinuousAdapter)mTimeline.getContentView().getLayout().getAdapter();

            Date now = new Date();

            // Nothing is scrolled when now is outside the loaded range. The midnight wrap below
            // matches displayVerticalTimeLine, so the scroll target equals the marker's position.
            if(now.getTime() < continuousAdapter.getBeginDateTime() || now.getTime() > continuousAdapter.getEndDateTime()) {
                return;
            }

            long firstTime = continuousAdapter.getBeginTime().getTime();
            long nowTime = GCDateUtils.getDayMilliseconds(now);
            if(nowTime < firstTime) {
                nowTime += DAY_DURATION;
            }
            int position = mTimeline.getTimeLinePosition(nowTime, firstTime);

            mTimeline.scrollTo(position, rowIndex);
        }
    };
}
