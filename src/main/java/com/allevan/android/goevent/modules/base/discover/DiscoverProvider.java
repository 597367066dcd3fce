/*
 * Builds the Discover list: it picks a schedule period, builds a full SQL query and sort clause
 * for a GOSQLiteCursorLoader, turns each result row into a CellModel, inserts festival and daily
 * header models between rows, and passes the list to a DiscoverListener. run() clears the cached
 * end-of-shows flag and restarts loader 268, which calls onCreateLoader and then onLoadFinished.
 * getState is called while building the query and again for every row, so the query and the cells
 * it builds follow the same period. The cached showsFinished flag and headerIndex are shared
 * across these calls.
 */
package com.allevan.android.goevent.modules.base.discover;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.allevan.android.goevent.derivation.Constants;
import com.allevan.android.goevent.gcframework.sqlite.GCCursor;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.audio.spotify.GOSpotify;
import com.allevan.android.goevent.goframework.format.CursorCombinedFormatter;
import com.allevan.android.goevent.goframework.format.CursorFormatter;
import com.allevan.android.goevent.goframework.format.CursorSimpleDateFormatter;
import com.allevan.android.goevent.goframework.format.CursorSimpleStringFormatter;
import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.goframework.manager.GOLocaleManager;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteCursorLoader;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.tag.basic.ListCellBasicTagFormatter;
import com.allevan.android.goevent.goframework.util.GOLinkRecognizer;
import com.allevan.android.goevent.modules.base.audio.streamingservice.deezer.DeezerUtils;
import com.allevan.android.goevent.modules.base.discover.models.CellModel;
import com.allevan.android.goevent.modules.base.discover.models.DailyHeaderModel;
import com.allevan.android.goevent.modules.base.discover.models.FestivalHeaderModel;
import com.allevan.android.goevent.modules.base.discover.models.Model;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DiscoverProvider implements LoaderManager.LoaderCallbacks<Cursor>, Runnable {

    /**
     * Link columns read by getAudioUrls, in this order, so an audio link in an earlier column wins
     * over later ones.
     */
    private static String[] linkColumns = new String[]{"Link1", "Link2", "Link3", "Link4", "Link5", "Link6"};
    /**
     * One recognizer shared by all instances, used only by getAudioType.
     */
    private static GOLinkRecognizer linkRecognizer = new GOLinkRecognizer();
    private Activity activity;
    private DiscoverListener listener;
    private Context context;
    /**
     * List index of the festival header in the last built list, or null if none was added. It is
     * reset at the start of each load, and needsFestivalHeader only returns true while it is null,
     * so a load adds at most one festival header.
     */
    private Integer headerIndex = null;
    /**
     * Cached result of allShowsEnded; null means not yet computed. run() sets it back to null so
     * the next load queries the database again.
     */
    private Boolean showsFinished;

    public DiscoverProvider(Activity activity) {
        this.activity = activity;
        this.context = activity.getBaseContext();
    }

    public void setDiscoverListener(DiscoverListener listener) {
        this.listener = listener;
    }

    public void unsetDiscoverListener() {
        this.listener = null;
    }

    /**
     * If every shows is finished, we want to show the discover cells as "after".
     * <p/>
     * This happens when we are in "during" mode and the latest show has ended.
     *
     * @return Whether all shows have, indeed, ended.
     */
    private boolean allShowsEnded() {
        boolean showsEnded = false;
        // Takes the latest end time over every show; a show without an end time is treated as
        // ending 75 minutes after its start, so a show starting at 21:00 counts as ending at
        // 22:15. An empty Shows table gives a NULL maximum, the string is empty, and the method
        // returns false.
        Cursor c = GCSQLiteUtils.rawQuery(GOSQLiteProvider.getInstance(context).getDatabase(),
                "SELECT MAX(CASE WHEN Shows.time_end IS NULL THEN DATETIME(Shows.date_start, Shows.time_start, '+75 minutes') ELSE DATETIME(Shows.date_end, Shows.time_end) END) AS MaxDate FROM Shows");
        if (null != c) {
            if (c.moveToNext()) {
                String sqliteDate = c.getString(0);
                if (!TextUtils.isEmpty(sqliteDate)) {
                    Date date = GCSQLiteUtils.datetimeFromSQLiteDate(sqliteDate);
                    Date now = new Date();
                    showsEnded = date.getTime() < now.getTime();
                }
            }
            c.close();
        }
        return showsEnded;
    }

    /**
     * Determine in which mode the Discover should be
     *
     * @return Before, During, After in case of during period, after if all events are finished, else if discover-mode feature is true during, else before
     */
    public Constants.GOSchedulePeriod getState() {
        // getState runs once per row during a load, but the database query behind showsFinished
        // runs only once per run() because of the cache.
        Constants.GOSchedulePeriod currentPeriod = GOConfigManager.from(activity).getGoliveAwareCurrentPeriod();
        if (showsFinished == null) {
            showsFinished = allShowsEnded();
        }
        // Only During is changed. It becomes After once every show has ended; otherwise it becomes
        // Before unless the discover_during_mode setting is true. Before and After pass through as
        // given.
        if (currentPeriod == Constants.GOSchedulePeriod.During) {
            if (showsFinished) {
                currentPeriod = Constants.GOSchedulePeriod.After;
            } else if (!GOConfigManager.from(context).getBoolean("discover_during_mode")) {
                currentPeriod = Constants.GOSchedulePeriod.Before;
            }
        }
        return currentPeriod;
    }

    private GOSQLiteCursorLoader createLoader(Context context) {

        String selection = buildSelection();
        String sortOrder = getSortOrder();

        return new GOSQLiteCursorLoader(context, selection, sortOrder, null);
    }

    /**
     * Returns a complete SELECT statement rather than a WHERE clause, and it is passed to the
     * loader as the selection. Any period other than the three handled gives null.
     */
    private String buildSelection() {
        String selectionQuery = null;
        switch (getState()) {
            case During:
                selectionQuery = buildOnAirQuery();
                break;
            case Before:
            case After:
                selectionQuery = buildUpcomingQuery();
                break;
            default:
                break;
        }
        return selectionQuery;
    }

    private String getSortOrder() {
        switch (getState()) {
            case Before:
            case After:
                return getSortOrderClause();
            // The on-air query carries its own ORDER BY, so no separate sort order is passed for
            // During.
            case During:
                return null;
        }
        return null;
    }

    private String getSortOrderClause() {
        Constants.DiscoverSortMode sortMode = getDiscoverSortMode();
        switch (sortMode) {
            case Alphabetical:
                return "Title COLLATE LOCALIZED ASC";
            case HeadlinersThenAlphabetical:
                // In SQLite, "SortOrder IS NULL" is 0 for rows that have a value, so rows with a
                // SortOrder sort first by that value and rows without one come last, ordered by
                // title.
                return "SortOrder IS NULL ASC, SortOrder ASC, Title COLLATE LOCALIZED ASC";
            case HeadlinersThenRandom:
                return "SortOrder IS NULL ASC, SortOrder ASC, RANDOM()";
            case Random:
                return "RANDOM()";
            default:
                return null;

        }

    }

    /**
     * Before event starts or no more shows playing.
     *
     * @return Select query for after and before modes
     */
    private String buildUpcomingQuery() {
        // Combines discoverable events (ObjectType 0, TagType 0) with discoverable artists
        // (ObjectType 2, TagType 2). UNION ALL matches columns by position, so both inner selects
        // must list their columns in the same order as the outer list. ObjectId and Id both hold
        // the row's _id. The ORDER BY placeholder is left in the text, and the sort clause is
        // passed to the loader separately.
        final String SQL_UPCOMING_ITEMS = "SELECT ObjectType, ObjectId, Id, Title, Subtitle, PhotoSuffix, Link1, Link2, Link3, Link4, Link5, Link6, SortOrder, Tags, TagType FROM ( "
                + "SELECT 0                   AS ObjectType, "
                + "Events._id          AS ObjectId, "
                + "Events._id          AS Id, "
                + "Events.title        AS Title, "
                + "Events.subtitle     AS Subtitle, "
                + "Events.photo_suffix AS PhotoSuffix, "
                + "Events.link1        AS Link1, "
                + "Events.link2        AS Link2, "
                + "Events.link3        AS Link3, "
                + "Events.link4        AS Link4, "
                + "Events.link5        AS Link5, "
                + "Events.link6        AS Link6, "
                + "Events.sort_order   AS SortOrder, "
                + "Events.tags         AS Tags, "
                + "0                   AS TagType FROM Events WHERE Events.discoverable = 1 "
                + "UNION ALL "
                + "SELECT 2                    AS ObjectType, "
                + "Artists._id          AS ObjectId, "
                + "Artists._id          AS Id, "
                + "Artists.title        AS Title, "
                + "Artists.subtitle     AS Subtitle, "
                + "Artists.photo_suffix AS PhotoSuffix, "
                + "Artists.link1        AS Link1, "
                + "Artists.link2        AS Link2, "
                + "Artists.link3        AS Link3, "
                + "Artists.link4        AS Link4, "
                + "Artists.link5        AS Link5, "
                + "Artists.link6        AS Link6, "
                + "Artists.sort_order   AS SortOrder, "
                + "Artists.tags         AS Tags, "
                + "2                    AS TagType FROM Artists WHERE Artists.discoverable = 1 ) %1$s "
                + "ORDER BY ##SORT_ORDER##";

        // Formatting with an empty string only removes the %1$s marker after the subquery.
        return String.format(Locale.US, SQL_UPCOMING_ITEMS, "");
    }

    private Constants.DiscoverSortMode getDiscoverSortMode() {
        // The setting is used as an index into the enum constants; a value equal to or above their
        // count falls back to Random.
        int modeValue = GOConfigManager.from(context).getInt("discover_sortorder");
        if (Constants.DiscoverSortMode.values().length > modeValue) {
            return Constants.DiscoverSortMode.values()[modeValue];
        }
        // defaults to random
        return Constants.DiscoverSortMode.Random;
    }

    /**
     * Return query for during-event state
     *
     * @return SQL select query for during state
     */
    private String buildOnAirQuery() {
        // Format arguments are %1$d for Before, %2$d for During, %3$d for After and %4$s for the
        // current time as text. For example, a show starting at 20:00 with no end time is given
        // the Before value at 21:30, because 21:30 is later than 21:15. A show that has an end
        // date and end time and has started but not yet ended falls through to During.
        final String SQL_ON_AIR_ITEMS = "SELECT "
                + "ShowsExtended._id           AS Id, "
                + "ShowsExtended.object_type   AS ObjectType, "
                + "ShowsExtended.object_id     AS ObjectId, "
                + "ShowsExtended.object_title        AS Title, "
                + "ShowsExtended.object_subtitle     AS Subtitle, "
                + "ShowsExtended.object_photo_suffix AS PhotoSuffix, "
                + "ShowsExtended.object_link1        AS Link1, "
                + "ShowsExtended.object_link2        AS Link2, "
                + "ShowsExtended.object_link3        AS Link3, "
                + "ShowsExtended.object_link4        AS Link4, "
                + "ShowsExtended.object_link5        AS Link5, "
                + "ShowsExtended.object_link6        AS Link6, "
                + "ShowsExtended.ref_date     AS DateStart, "
                + "ShowsExtended.time_start   AS TimeStart, "
                + "Venues.title        AS VenueTitle, "
                + "ShowsExtended.tags         AS Tags, "
                + "1                          AS TagType, "

                // AS OnAir valued :
                // - show not started yet: Constants.GOSchedulePeriod.After.getValue()
                // - show already ended: Constants.GOSchedulePeriod.Before.getValue()
                // - while show live: Constants.GOSchedulePeriod.During.getValue()
                + "( CASE WHEN '%4$s' < DATETIME(ShowsExtended.date_start, ShowsExtended.time_start) THEN %3$d "
                + "WHEN ShowsExtended.date_end IS NOT NULL AND ShowsExtended.time_end IS NOT NULL AND '%4$s' > DATETIME(ShowsExtended.date_end, ShowsExtended.time_end) THEN %1$d "
                + "WHEN ShowsExtended.time_end IS NULL AND '%4$s' > DATETIME(ShowsExtended.date_start, ShowsExtended.time_start, '+75 minutes') THEN %1$d "
                + "ELSE %2$d END )                   AS OnAir "
                + "FROM ShowsExtended, Venues "
                + "WHERE ShowsExtended.date_start IS NOT NULL "
                + "AND ShowsExtended.time_start IS NOT NULL "
                + "AND Venues._id = ShowsExtended.venue_id "
                + "AND ShowsExtended.object_discoverable = 1 "
                + "ORDER BY OnAir, ShowsExtended.date_start, ShowsExtended.time_start, ShowsExtended.object_title COLLATE LOCALIZED ASC";

        // The CASE compares the current-time string with DATETIME results as text, so it gives
        // correct results only if sqliteDatetimeString produces the same layout as SQLite's
        // DATETIME.
        return String.format(Locale.US, SQL_ON_AIR_ITEMS, Constants.GOSchedulePeriod.Before.getValue(), Constants.GOSchedulePeriod.During.getValue(), Constants.GOSchedulePeriod.After.getValue(), GCSQLiteUtils.sqliteDatetimeString(new Date()));
    }

    /**
     * Returns a combination of date and time
     *
     * @param date A date
     * @param time A time
     * @return A time with date and time combined
     */
    private Date combineDateAndTime(Date date, Date time) {
        // Takes year, month and day from date, and hour, minute and second from time, both read in
        // the default time zone. Milliseconds are dropped. For example, a date of 12 July and a
        // time of 21:30 give 12 July at 21:30:00.
        GregorianCalendar dateGregorian = new GregorianCalendar();
        GregorianCalendar timeGregorian = new GregorianCalendar();
        dateGregorian.setTime(date);
        timeGregorian.setTime(time);
        GregorianCalendar calendar = new GregorianCalendar(dateGregorian.get(GregorianCalendar.YEAR), dateGregorian.get(GregorianCalendar.MONTH)
                , dateGregorian.get(GregorianCalendar.DAY_OF_MONTH), timeGregorian.get(GregorianCalendar.HOUR_OF_DAY), timeGregorian.get(GregorianCalendar.MINUTE)
                , timeGregorian.get(GregorianCalendar.SECOND));
        return calendar.getTime();
    }

    /**
     * Extract necessary data to display in the cell. The keys dependings on the GCSchedulePeriod
     *
     * @param cursor The cell data holder
     * @return A CellModel with extracted data
     */
    private CellModel createCell(Cursor cursor) {
        // Reads the columns common to both queries first. DateStart, TimeStart, VenueTitle and
        // OnAir exist only in the on-air query, so the During branch must match the query that the
        // same getState produced.
        CellModel cell = new CellModel();
        CursorFormatter titleFormatter = new CursorSimpleStringFormatter("Title");
        CursorFormatter subtitleFormatter = new CursorCombinedFormatter(new Object[]{new CursorSimpleDateFormatter("TimeStart", GCDateUtils.DateFormat.HHmm, CursorSimpleDateFormatter.TIME), "VenueTitle"});
        cell.id = GCCursor.getInt(cursor, "ObjectId");
        cell.internalId = GCCursor.getInt(cursor, "Id");
        cell.type = GCCursor.getInt(cursor, "ObjectType");
        cell.photoSuffix = GCCursor.getString(cursor, "PhotoSuffix");
        cell.title = titleFormatter.set(context, new StringBuilder(), cursor).toString();
        // Two different subtitle format depending of state.
        if (getState() == Constants.GOSchedulePeriod.During) {
            // The subtitle combines the start time, formatted as hours and minutes, with the venue
            // title.
            cell.subtitle = subtitleFormatter.set(context, new StringBuilder(), cursor).toString();
            cell.onAir = GCCursor.getInt(cursor, "OnAir");
            cell.startDate = GCCursor.getDate(cursor, "DateStart");
            Date timeStart = GCCursor.getTime(cursor, "TimeStart");
            // combine date and time
            cell.startDateTime = combineDateAndTime(cell.startDate, timeStart);
        } else {
            // Outside During, every cell gets the After value and a tag color, and its start date
            // fields are not set here.
            cell.onAir = Constants.GOSchedulePeriod.After.getValue();
            cell.tagColor = new ListCellBasicTagFormatter().getTagColorForCurrentItem(context, cursor);
        }


        // The first link that getAudioType recognises becomes the cell's audio link; if none is
        // recognised, audioUrl and audioType are left unset.
        ArrayList<String> audioUrls = getAudioUrls(cursor);

        String url;
        for (int i = 0; i < audioUrls.size(); i++) {
            url = audioUrls.get(i);
            GOAudioConstants.AudioType audioType = getAudioType(url);
            if (audioType != null) {
                cell.audioUrl = url;
                cell.audioType = audioType;
                break;
            }
        }

        cell.playerButtonStatus = 0;
        return cell;
    }

    /**
     * Collects at most one URL per link column and skips empty or null values. Each value is split
     * on "|" and the second part is kept when there is one, so "a|b" gives "b", "a|b|c" gives "b"
     * and "a" gives "a".
     */
    private ArrayList<String> getAudioUrls(Cursor cursor) {
        ArrayList<String> audioUrls = new ArrayList<>(linkColumns.length);
        String linkValue;
        for (String linkColumnKey : linkColumns) {
            linkValue = cursor.getString(cursor.getColumnIndex(linkColumnKey));
            if (!TextUtils.isEmpty(linkValue)) {
                String[] linkValues = linkValue.split("\\|");
                if (linkValues.length > 1) {
                    audioUrls.add(linkValues[1]);
                } else {
                    audioUrls.add(linkValues[0]);
                }
            }
        }
        return audioUrls;
    }

    @Nullable
    private GOAudioConstants.AudioType getAudioType(String link) {
        // Link types other than SoundCloud, Spotify and Deezer give null, and so does a Spotify
        // link that is not an artist, album, track or playlist URL. Any Deezer link that is
        // neither radio nor radio-artist is treated as a playlist.
        GOAudioConstants.AudioType type = null;
        switch (linkRecognizer.getFastAudioLinkType(link)) {
            case SOUNDCLOUD:
                type = GOAudioConstants.AudioType.AudioTypeSoundcloud;
                break;
            case SPOTIFY:
                if (GOSpotify.isArtistUrl(link)
                        || GOSpotify.isAlbumUrl(link)
                        || GOSpotify.isTrackUrl(link)
                        || GOSpotify.isPlaylistUrl(link))
                    type = GOAudioConstants.AudioType.AudioTypeSpotify;
                break;
            case DEEZER:
                if (DeezerUtils.isRadioUrl(link)) {
                    type = GOAudioConstants.AudioType.AudioTypeDeezerLive;
                } else if (DeezerUtils.isRadioArtistUrl(link)) {
                    type = GOAudioConstants.AudioType.AudioTypeDeezerArtistLive;
                } else {
                    type = GOAudioConstants.AudioType.AudioTypeDeezerPlaylist;
                }
                break;
        }
        return type;
    }

    /**
     * Only in During: a daily header goes before the first cell and before any cell whose start
     * date differs from the previous cell's. For example, a cell on 13 July after one on 12 July
     * gets a header. Because rows are sorted by OnAir first, the same date can appear again in a
     * later group and get a second header.
     */
    private boolean needsDailyHeader(CellModel currentCell, @Nullable CellModel previousCell) {
        return getState() == Constants.GOSchedulePeriod.During
                && (previousCell != null && !previousCell.startDate.equals(currentCell.startDate) || previousCell == null);
    }

    /**
     * True only while no festival header has been placed. It is true before the first live show,
     * before the first row outside During, before the first show in During that starts in the
     * future, or before a show starting exactly now.
     */
    private boolean needsFestivalHeader(CellModel currentCell, @Nullable CellModel previousCell) {
        Constants.GOSchedulePeriod state = getState();
        Date now = new Date();
        return headerIndex == null && (
                currentCell.onAir == Constants.GOSchedulePeriod.During.getValue() ||
                        (state != Constants.GOSchedulePeriod.During && previousCell == null) ||
                        (state == Constants.GOSchedulePeriod.During && currentCell.startDateTime.after(now)) ||
                        currentCell.startDateTime.equals(now));
    }

    private FestivalHeaderModel createFestivalHeader(int position) {
        FestivalHeaderModel header = new FestivalHeaderModel();
        final String imageFormat;
        // Before and During share one image name and After uses the other. The %s is filled with
        // the current language code, for example giving "discover_header_after_en".
        if (getState() == Constants.GOSchedulePeriod.During || getState() == Constants.GOSchedulePeriod.Before) {
            imageFormat = localizeFormat("discover_header_beforeduring_%s");
        } else {
            imageFormat = localizeFormat("discover_header_after_%s");
        }
        header.imageName = imageFormat;
        header.internalId = position;

        return header;
    }

    private DailyHeaderModel createDailyHeader(int position, Date date) {
        DailyHeaderModel header = new DailyHeaderModel();
        header.internalId = position;
        // The header text is the cell's start date in the EEEdMMMM date format.
        header.text = GCDateUtils.formatDate(context, GCDateUtils.DateFormat.EEEdMMMM, date);
        return header;
    }

    private String localizeFormat(final String s) {
        return String.format(Locale.US, s, GOLocaleManager.from(context).getLanguageStringCode());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The loader id and bundle are not used. With no activity, null is returned.
        GOSQLiteCursorLoader loader = null;
        if (activity != null) {
            loader = createLoader(activity.getBaseContext());
            // Autoclose on reset is turned off; onLoadFinished closes every cursor it receives in
            // its finally block.
            loader.setAutocloseOnReset(false);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        CellModel currentCell = null;
        CellModel previousCell = null;
        int headerPosition = 1;


        // A null or closed cursor only reports an error: no list is built and headerIndex keeps
        // its previous value.
        if (cursor == null || cursor.isClosed()) {
            if (listener != null) {
                listener.discoverCellsLoadError();
            }
        } else {
            ArrayList<Model> cells = new ArrayList<>();
            // Reset before the loop so this load can place its own festival header.
            headerIndex = null;
            try {
                while (cursor.moveToNext()) {
                    // The previous cell must be saved before the new one is built, because both
                    // header checks compare the two.
                    previousCell = currentCell;
                    currentCell = createCell(cursor);

                    if (needsFestivalHeader(currentCell, previousCell)) {
                        // Header ids count down from the top of the int range so they do not clash
                        // with row ids. Every header takes MAX_VALUE - headerPosition, and the
                        // counter rises after every header. For example, festival then two daily
                        // headers gives ids MAX-1, MAX-2 and MAX-3; a daily header before the
                        // festival header takes MAX-1 and the festival header MAX-2.
                        cells.add(createFestivalHeader(Integer.MAX_VALUE - headerPosition));
                        // The header's index in the list, passed to the listener.
                        headerIndex = cells.size() - 1;
                        headerPosition++;
                    }

                    // The daily check runs after the festival check, so when both apply to one row
                    // the festival header comes above the date header.
                    if (needsDailyHeader(currentCell, previousCell)) {
                        cells.add(createDailyHeader(Integer.MAX_VALUE - headerPosition, currentCell.startDate));
                        headerPosition++;
                    }
                    cells.add(currentCell);
                }
            } finally {
                // The cursor is closed even if building a cell throws; the exception still
                // propagates and the listener is not called.
                cursor.close();
            }
            if (listener != null) {
                // headerIndex is null when no row met the festival condition, for example when the
                // cursor is empty.
                listener.discoverCellsLoaded(cells, headerIndex);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    @Override
    public void run() {
        // Clearing the cache makes the next getState recompute whether all shows have ended.
        // restartLoader drops the loader with id 268 and calls onCreateLoader again, so the
        // period, query and sort order are all rebuilt. Being a Runnable, this can be posted to
        // run later.
        showsFinished = null;
        activity.getLoaderManager().restartLoader(268, null, this);
    }

    /**
     * Receives the built list of headers and cells, or an error when the cursor is missing or
     * closed.
     */
    interface DiscoverListener {

        void discoverCellsLoaded(ArrayList<Model> cells, @Nullable Integer headerIndex);

        void discoverCellsLoadError();
    }
}
