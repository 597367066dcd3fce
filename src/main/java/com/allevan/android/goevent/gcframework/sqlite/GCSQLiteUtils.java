package com.allevan.android.goevent.gcframework.sqlite;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.allevan.android.goevent.goframework.tag.ListTagFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SQLite helpers: raw queries, and dates as SQLite strings ("yyyy-MM-dd", "HH:mm[:ss]",
 * "yyyy-MM-dd HH:mm:ss") in the default time zone.
 */
public class GCSQLiteUtils {

    private static final String tag = GCSQLiteUtils.class.getSimpleName();

    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private GCSQLiteUtils() {
    }

    /**
     * @return The cursor, or null when the query fails.
     */
    public static Cursor rawQuery(SQLiteDatabase db, String sql) {
        try {
            return db.rawQuery(sql, null);
        } catch (SQLException e) {
            Log.e(tag, "Query failed: " + sql, e);
            return null;
        }
    }

    /**
     * @return The date, or null for null, empty or unreadable text.
     */
    public static Date dateFromSQLiteDate(String date) {
        return parse(date, DATE_FORMAT);
    }

    /**
     * A time of day ("HH:mm:ss" or "HH:mm") as a time on 1970-01-01.
     *
     * @return The time, or null for null, empty or unreadable text.
     */
    public static Date timeFromSQLiteDate(String time) {
        final Date withSeconds = parse(time, "HH:mm:ss");
        return withSeconds != null ? withSeconds : parse(time, "HH:mm");
    }

    public static Date datetimeFromSQLiteDate(String datetime) {
        return parse(datetime, DATETIME_FORMAT);
    }

    /**
     * The date as SQLite keeps a datetime (to the second), so it compares with the dates read
     * back from SQLite strings.
     *
     * @return The date, or null for null.
     */
    public static Date dateToSQLiteDate(Date date) {
        return date == null ? null : datetimeFromSQLiteDate(sqliteDatetimeString(date));
    }

    public static String sqliteDateString(Date date) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    public static String sqliteDatetimeString(Date date) {
        return new SimpleDateFormat(DATETIME_FORMAT, Locale.US).format(date);
    }

    /**
     * The query with its ##TAG_FILTER## placeholder filled with the tag formatter's condition.
     */
    public static String sqliteRequestsFormat(String sql, ListTagFormatter tagFormatter) {
        return sql.replace("##TAG_FILTER##", tagFormatter != null ? tagFormatter.getSQLFilter() : "");
    }

    private static Date parse(String text, String format) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new SimpleDateFormat(format, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
