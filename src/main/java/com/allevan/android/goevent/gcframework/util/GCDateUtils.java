package com.allevan.android.goevent.gcframework.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.allevan.android.goevent.goframework.manager.GOLocaleManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date maths and display in the content language.
 */
public class GCDateUtils {

    /**
     * Display formats, named after their fields.
     */
    public enum DateFormat {
        dMMMMyyyy("d MMMM yyyy"),
        HHmm("HH:mm"),
        HHh("HH'h'"),
        EEEdMMMM("EEE d MMMM"),
        EEEdMMM("EEE d MMM"),
        dMMM("d MMM");

        private final String pattern;

        DateFormat(String pattern) {
            this.pattern = pattern;
        }
    }

    private GCDateUtils() {
    }

    public static String formatDate(Context context, DateFormat format, Date date) {
        return new SimpleDateFormat(format.pattern, GOLocaleManager.from(context).getLocale()).format(date);
    }

    /**
     * A show's time range on its day, e.g. "Fri 8 Jul 21:00 - 22:15"; the end gets its own day
     * when it falls on another day than the start.
     */
    public static String formatWith(Context context, Date startDate, Date startTime, Date endDate, Date endTime, Date refDate) {
        final StringBuilder text = new StringBuilder(formatDate(context, DateFormat.EEEdMMM, refDate));
        text.append(' ').append(formatDate(context, DateFormat.HHmm, startTime));
        if (endTime != null) {
            text.append(" - ");
            if (endDate != null && startDate != null && dayOf(startDate) != dayOf(endDate)) {
                text.append(formatDate(context, DateFormat.EEEdMMM, endDate)).append(' ');
            }
            text.append(formatDate(context, DateFormat.HHmm, endTime));
        }
        return text.toString();
    }

    /**
     * How long ago a friend's location was updated, e.g. "5 minutes ago"; "" without a date.
     */
    public static String friendFinderLastLocationIntervalFromNow(Context context, Date date) {
        if (date == null) {
            return "";
        }
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * The time of day of the date on the basis of GCSQLiteUtils.timeFromSQLiteDate (that time on
     * 1970-01-01), so both can be compared.
     */
    public static long getDayMilliseconds(Date date) {
        final Calendar time = Calendar.getInstance();
        time.setTime(date);
        time.set(1970, Calendar.JANUARY, 1);
        return time.getTimeInMillis();
    }

    public static Date dateByAddingDays(Date date, int days) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    private static long dayOf(Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) * 1000L + calendar.get(Calendar.DAY_OF_YEAR);
    }
}
