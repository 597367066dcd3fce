/*
 * Builds a vertical list of text rows from one SQLite query over ShowsExtended joined with Venues.
 * onCreateView creates the list and fills it; refreshWhatsOn clears and refills it for the current
 * time; addRow inflates and adds each row. The rows are a section header whenever the on-air flag
 * changes, one clickable row per show, and a single message row when no show comes back. The popup
 * given through setPopup is hidden before a show's detail screen opens.
 */
package com.allevan.android.goevent.modules.base.whatson;

import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.DetailViewConfiguration;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.sqlite.GCCursor;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;

import java.util.Date;

/**
 * What's on (the menu bar's popup during the festival): the shows on stage now, then the next ones, each with its
 * start time and venue. A tap on a show opens its detail screen (and closes the popup).
 */
public class WhatsOnFragment extends Fragment {

    /** How many shows the list holds, on stage and next together. */
    private static final int SHOW_COUNT = 6;

    /**
     * The inner select works out each show's start and end datetimes; a show with no end time is
     * taken to end 75 minutes after it starts. The outer select keeps shows ending after ?1 (now),
     * flags OnAir when the start is at or before now, sorts by start and then title, and keeps ?2
     * rows. For example, at 20:00 a show starting at 19:30 with no end time ends at 20:45, so it
     * is kept with OnAir 1. A show running from 18:00 to 19:50 is dropped.
     */
    private static final String QUERY = "SELECT ObjectType, ObjectId, Title, Venue, TimeStart, StartDatetime <= ?1 AS OnAir FROM ("
            + "SELECT ShowsExtended.object_type AS ObjectType, ShowsExtended.object_id AS ObjectId, "
            + "ShowsExtended.object_title AS Title, Venues.title AS Venue, ShowsExtended.time_start AS TimeStart, "
            + "DATETIME(ShowsExtended.date_start, ShowsExtended.time_start) AS StartDatetime, "
            + "CASE WHEN ShowsExtended.time_end IS NULL THEN DATETIME(ShowsExtended.date_start, ShowsExtended.time_start, '+75 minutes') "
            + "ELSE DATETIME(ShowsExtended.date_end, ShowsExtended.time_end) END AS EndDatetime "
            + "FROM ShowsExtended JOIN Venues ON Venues._id = ShowsExtended.venue_id) "
            + "WHERE EndDatetime > ?1 ORDER BY StartDatetime, Title LIMIT ?2";

    /**
     * Null until setPopup is called; the click handler checks for this before hiding.
     */
    private WhatsOnPopup popup;
    private LinearLayout list;

    public void setPopup(WhatsOnPopup popup) {
        this.popup = popup;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        refreshWhatsOn();
        return list;
    }

    /** Reads the shows again for the time now. */
    public void refreshWhatsOn() {
        // Before onCreateView there is no list to fill, so an early call does nothing.
        if (list == null) {
            return;
        }
        // Clears the old rows so that a refresh replaces them rather than adding to them.
        list.removeAllViews();
        Cursor cursor = GOSQLiteProvider.getInstance(getActivity()).getDatabase().rawQuery(QUERY,
                new String[]{GCSQLiteUtils.sqliteDatetimeString(new Date()), String.valueOf(SHOW_COUNT)});
        // -1 means no row has been read yet; it stays -1 only when the query returns nothing.
        int section = -1;
        while (cursor.moveToNext()) {
            int onAir = GCCursor.getInt(cursor, "OnAir");
            // On-air shows start at or before now and the rest start after, so sorting by start
            // puts every on-air row first. The flag changes at most once, from 1 to 0, which gives
            // at most two headers.
            if (onAir != section) {
                section = onAir;
                addRow(GOTextManager.from(getActivity()).getString(onAir == 1 ? 100120 : 100121), "list_cell_title", null);
            }
            // Final so that the anonymous listener keeps this row's type and id.
            final int type = GCCursor.getInt(cursor, "ObjectType");
            final int id = GCCursor.getInt(cursor, "ObjectId");
            String text = GCCursor.getString(cursor, "TimeStart") + "  " + GCCursor.getString(cursor, "Title")
                    + " – " + GCCursor.getString(cursor, "Venue");
            addRow(text, "list_cell_text", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the popup first, so it is gone when the detail screen opens.
                    if (popup != null) {
                        popup.hide();
                    }
                    Bundle extras = new Bundle();
                    extras.putInt("com.allevan.android.goevent.extra.GOEVENT_ID", id);
                    extras.putInt("com.allevan.android.goevent.extra.GOEVENT_TYPE", type);
                    startActivity(FeatureHelper.createModalFragmentActivity(getActivity(), DetailViewConfiguration.getDetailClassForType(type), extras));
                }
            });
        }
        cursor.close();
        // Shows a single message row in place of the list when no show is on stage or coming.
        if (section == -1) {
            addRow(GOTextManager.from(getActivity()).getString(100122), "list_cell_text", null);
        }
    }

    private void addRow(String text, String colorName, View.OnClickListener listener) {
        // Inflated with the list as parent but not attached, so the list's layout params apply;
        // addView adds the row below.
        TextView row = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.whatson_row, list, false);
        row.setText(text);
        row.setTextColor(GOColorManager.from(getActivity()).getColor(colorName));
        // Header and message rows get no listener, so only show rows react to taps.
        if (listener != null) {
            row.setOnClickListener(listener);
        }
        list.addView(row);
    }
}
