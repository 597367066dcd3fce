package com.allevan.android.goevent.goframework.tag;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.allevan.android.goevent.gcframework.sqlite.GCCursor;
import com.allevan.android.goevent.goframework.manager.GOTagManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.util.GOUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The venue tags (type 4) of a map. In advanced mode the list offers "All" (id -1) and the tags its
 * venues carry (only filterTagIds when given, less excludedFromListTagIds); otherwise it is empty. The
 * SQL keeps the venues with the picked tag (none for "All"; id -2: the venues with shows), and with
 * filterTagIds only the venues that have one of them. A row's tag (its marker's icon) is the picked tag
 * when it has it, else its first tag.
 */
public class MapTagFormatter extends ListTagFormatter {

    private final int[] filterTagIds;

    public MapTagFormatter(Context context, AbstractScheduleTagFormatter.OnTagFormatterListener listener, String venuesIds, boolean advancedMode) {
        this(context, listener, null, null, venuesIds, advancedMode);
    }

    public MapTagFormatter(Context context, AbstractScheduleTagFormatter.OnTagFormatterListener listener, int[] filterTagIds,
                           int[] excludedFromListTagIds, String venuesIds, boolean advancedMode) {
        // The same text id names the "All" entry added below.
        super(GOUtils.BaseType.VENUE, 51301);
        this.filterTagIds = filterTagIds;
        if (advancedMode) {
            // venuesIds is a comma-separated list of venue ids; only tags these venues carry are
            // offered.
            Set<Integer> used = getVenuesTagIds(context, venuesIds);
            for (GOTagManager.Tag tag : GOTagManager.from(context).getTags(GOUtils.BaseType.VENUE)) {
                // The order of the list follows GOTagManager's. An exclusion wins over
                // filterTagIds.
                if (used.contains(tag.getId()) && (filterTagIds == null || contains(filterTagIds, tag.getId()))
                        && !contains(excludedFromListTagIds, tag.getId())) {
                    getTagList().add(tag);
                }
            }
            // "All" is added only when there is a tag, so a map whose venues have no tags keeps an
            // empty list.
            if (!getTagList().isEmpty()) {
                getTagList().add(0, new GOTagManager.Tag(-1, "", GOTextManager.from(context).getString(51301), null));
            }
        }
        // This runs inside the constructor, before any subclass constructor has set its fields.
        if (listener != null) {
            listener.onTagFormatterInitialized(this);
        }
    }

    @Override
    public String getSQLFilter() {
        GOTagManager.Tag tag = getCurrentTag();
        // -2 replaces the tag condition. The base filter would give "" for it anyway, since its id
        // is negative.
        String filter = tag != null && tag.getId() == -2 ? " AND Venues.can_associate_shows = 1" : super.getSQLFilter();
        // filterTagIds apply whatever is picked; an empty array keeps no venues.
        return filterTagIds != null ? filter + " AND " + hasAnyTag(filterTagIds) : filter;
    }

    /**
     * The row's venue tag (a GOTagManager.VenueTag), from its "Tags" column; null when it has none.
     */
    public Object getTagCurrentItem(Context context, Cursor cursor) {
        List<String> ids = tagIds(GCCursor.getString(cursor, "Tags"));
        // "All" (-1) is never among a row's ids, so it leaves the row's first tag in front.
        if (getCurrentTag() != null && ids.contains(String.valueOf(getCurrentTag().getId()))) {
            ids.add(0, String.valueOf(getCurrentTag().getId()));
        }
        for (String id : ids) {
            // Unlike the colour lookup, any known tag counts here, with or without a colour.
            GOTagManager.Tag tag = GOTagManager.from(context).getTag(GOUtils.BaseType.VENUE, Integer.parseInt(id));
            if (tag != null) {
                return tag;
            }
        }
        return null;
    }

    private static Set<Integer> getVenuesTagIds(Context context, String venuesIds) {
        // The set drops tags shared by several venues and keeps first-seen order.
        Set<Integer> tagIds = new LinkedHashSet<>();
        String[] ids = TextUtils.isEmpty(venuesIds) ? new String[0] : venuesIds.split(",");
        String[] marks = new String[ids.length];
        // One "?" per id, so the ids are bound as arguments rather than written into the SQL.
        Arrays.fill(marks, "?");
        Cursor c = GOSQLiteProvider.getInstance(context).getDatabase().rawQuery(
                "SELECT tags FROM Venues WHERE _id IN (" + TextUtils.join(",", marks) + ")", ids);
        try {
            while (c.moveToNext()) {
                for (String id : tagIds(c.getString(0))) {
                    tagIds.add(Integer.parseInt(id));
                }
            }
        } finally {
            // Closed in finally, so a parseInt failure does not leak the cursor.
            c.close();
        }
        return tagIds;
    }

    private static List<String> tagIds(String tags) {
        List<String> ids = new ArrayList<>();
        if (!TextUtils.isEmpty(tags)) {
            Collections.addAll(ids, tags.replace(" ", "").split(","));
        }
        return ids;
    }

    private static boolean contains(int[] ids, int id) {
        if (ids != null) {
            for (int each : ids) {
                if (each == id) {
                    return true;
                }
            }
        }
        return false;
    }
}
