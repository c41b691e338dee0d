package com.evtevio.core.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Class : DateUtils
 * <p>
 * Description : Static helpers that read and write the dates exchanged with the backend and the watch
 * <p>
 * A Date here always holds the instant, so formatting it in the device's time zone shows local time.
 * One format per kind of stamp:
 * <ul>
 * <li>backend dates: "yyyy-MM-dd HH:mm:ss" in UTC (dateFromTimestamp), the activity log writes the
 * same form in local time (dateFromTimestampLocal);</li>
 * <li>backend ISO dates: "yyyy-MM-dd'T'HH:mm:ss" in UTC (dateFromTTimestamp); a fraction or zone
 * designator after the seconds is ignored;</li>
 * <li>full timestamps, written by the phone and the watch to stamp synced data and the last sync
 * preferences: "yyyy-MM-dd HH:mm:ss.SSS" in UTC (fullTimestamp and dateFromFullTimestamp).</li>
 * </ul>
 * The parsers return null for a text that does not parse.
 */
public class DateUtils {

    /*
     * Attributes
     */

    /**
     * Same pattern as the core string resource DATE_FORMAT. DateUtils has no Context to read it from.
     */
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String FULL_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String T_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * The day of the activity log request path, e.g. "2024-05-10".
     */
    private static final String DAY_PART_FORMAT = "yyyy-MM-dd";
    private static final String MONTH_DAY_FORMAT = "MMM d";
    /**
     * The hour part is the pattern of the core string resource DATE_FORMAT_HOUR.
     */
    private static final String READABLE_FORMAT = "MMM d, yyyy HH:mm";
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /*
     * Public methods
     */

    /**
     * Method that gives the first millisecond of the calendar's day
     *
     * @param calendar any time of the day; it is not changed
     * @return a new calendar at 00:00:00.000 of that day
     */
    public static Calendar calendarForStartOfDay(Calendar calendar) {
        Calendar start = (Calendar) calendar.clone();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return start;
    }

    /**
     * Method that gives the last millisecond of the calendar's day
     *
     * @param calendar any time of the day; it is not changed
     * @return a new calendar at 23:59:59.999 of that day
     */
    public static Calendar calendarForEndOfDay(Calendar calendar) {
        Calendar end = (Calendar) calendar.clone();
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        end.set(Calendar.MILLISECOND, 999);
        return end;
    }

    /**
     * Method that stamps the current time
     *
     * @return now as "yyyy-MM-dd HH:mm:ss.SSS" in UTC, e.g. "2024-05-10 12:30:05.120"
     */
    public static String fullTimestamp() {
        return format(FULL_TIMESTAMP_FORMAT, UTC).format(new Date());
    }

    /**
     * Method that reads a stamp written by fullTimestamp, here or on the watch
     *
     * @param fullTimestamp "yyyy-MM-dd HH:mm:ss.SSS" in UTC
     * @return the date, or null when the text does not parse
     */
    public static Date dateFromFullTimestamp(String fullTimestamp) {
        return parse(FULL_TIMESTAMP_FORMAT, UTC, fullTimestamp);
    }

    /**
     * Method that reads a backend date
     *
     * @param timestamp "yyyy-MM-dd HH:mm:ss" in UTC; anything after the seconds is ignored
     * @return the date, or null when the text does not parse
     */
    public static Date dateFromTimestamp(String timestamp) {
        return parse(TIMESTAMP_FORMAT, UTC, timestamp);
    }

    /**
     * Method that reads a backend date written in the device's local time
     *
     * @param timestamp "yyyy-MM-dd HH:mm:ss" in local time
     * @return the date, or null when the text does not parse
     */
    public static Date dateFromTimestampLocal(String timestamp) {
        return parse(TIMESTAMP_FORMAT, TimeZone.getDefault(), timestamp);
    }

    /**
     * Method that reads a backend date in the ISO form with "T"
     *
     * @param timestamp "yyyy-MM-dd'T'HH:mm:ss" in UTC; a fraction or zone designator after the
     *                  seconds is ignored
     * @return the date, or null when the text does not parse
     */
    public static Date dateFromTTimestamp(String timestamp) {
        return parse(T_TIMESTAMP_FORMAT, UTC, timestamp);
    }

    /**
     * Method that gives the date to show in the device's local time. A Date already holds the
     * instant and the formatters use the device's time zone, so this is a copy of the same instant.
     *
     * @param date to show
     * @return a copy of the date
     */
    public static Date dateForLocalTime(Date date) {
        return new Date(date.getTime());
    }

    /**
     * Method that moves a UTC time by the device's time zone offset, so that the result read as UTC
     * gives the local wall clock. This is the "local_timestamp" sent to the backend. For example,
     * 12:00 UTC in a zone at UTC+2 gives 14:00 UTC.
     *
     * @param utcMilis milliseconds since the epoch
     * @return the moved date
     */
    public static Date utcToLocal(long utcMilis) {
        return new Date(utcMilis + TimeZone.getDefault().getOffset(utcMilis));
    }

    /**
     * Method that turns milliseconds since the epoch into a date
     *
     * @param milis milliseconds since the epoch
     * @return the date
     */
    public static Date timeInMilisToDate(long milis) {
        return new Date(milis);
    }

    /**
     * Method that formats a date for reading, in the device's time zone
     *
     * @param date to format
     * @return e.g. "May 10, 2024 14:30", or an empty text for a null date
     */
    public static String readableDate(Date date) {
        if (date == null) {
            return "";
        }
        return format(READABLE_FORMAT, TimeZone.getDefault()).format(date);
    }

    /**
     * Method that formats the month and day of a date, in the device's time zone
     *
     * @param date to format
     * @return e.g. "May 10"
     */
    public static String monthDayString(Date date) {
        return format(MONTH_DAY_FORMAT, TimeZone.getDefault()).format(date);
    }

    /**
     * Method that gives the day part of the activity log request path
     *
     * @param date any time of the day
     * @return the local day as "yyyy-MM-dd", e.g. "2024-05-10"
     */
    public static String dayPartString(Date date) {
        return format(DAY_PART_FORMAT, TimeZone.getDefault()).format(date);
    }

    /**
     * Method that tells whether a date falls on the device's current day
     *
     * @param date to check
     * @return true when the date is today in local time
     */
    public static boolean isToday(Date date) {
        return dayDifference(new Date(), date) == 0;
    }

    /**
     * Method that counts the calendar days from one date to another, in local time. Only the days
     * count, not the hours: 23:00 on the 9th to 01:00 on the 10th is one day.
     *
     * @param date  the later date
     * @param other the earlier date
     * @return the days of date minus the days of other, e.g. 2 for the 10th and the 8th
     */
    public static int dayDifference(Date date, Date other) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar otherDay = Calendar.getInstance();
        otherDay.setTime(other);
        long difference = calendarForStartOfDay(day).getTimeInMillis() - calendarForStartOfDay(otherDay).getTimeInMillis();
        // Rounded, because a day across a daylight saving change lasts 23 or 25 hours.
        return (int) Math.round(difference / (24.0 * 60 * 60 * 1000));
    }

    /*
     * Private methods
     */

    /**
     * A new formatter on every call, since SimpleDateFormat is not safe to share between threads.
     */
    private static SimpleDateFormat format(String pattern, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(timeZone);
        return format;
    }

    private static Date parse(String pattern, TimeZone timeZone, String text) {
        try {
            return format(pattern, timeZone).parse(text);
        } catch (ParseException e) {
            LogUtils.log("DateUtils", "parse() - " + text);
            return null;
        }
    }
}
