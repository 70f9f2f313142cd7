package com.obvifen.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Times are exchanged with the server as "yyyy-MM-dd HH:mm:ss" text (timebegin, timeend...).
 */
public class DateUtils {

    public static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE = "yyyy-MM-dd";

    private static String format(long millis, String pattern) {
        // SimpleDateFormat is not thread-safe, so each call makes its own.
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    public static String formatMillis(long millis) {
        return format(millis, DATE_TIME);
    }

    public static String formatDateTime(long millis) {
        return format(millis, DATE_TIME);
    }

    public static String formatTime(long millis) {
        return format(millis, DATE_TIME);
    }

    public static String formatTimestamp(long millis) {
        return format(millis, DATE_TIME);
    }

    public static String formatDate(Date date) {
        return format(date.getTime(), DATE_TIME);
    }

    /**
     * Day only, e.g. 2020-05-01: a notice compared by this text shows once a day.
     */
    public static String formatDate(long millis) {
        return format(millis, DATE);
    }

    /**
     * Digits of the day, e.g. 20200501, compared as a number with dated file names.
     */
    public static String formatTimeMillis(long millis) {
        return format(millis, "yyyyMMdd");
    }

    /**
     * A span in seconds as HH:mm:ss, e.g. 3725 gives 01:02:05.
     */
    public static String formatDuration(long seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    public static String formatSeconds(long seconds) {
        return formatDuration(seconds);
    }

    /**
     * Null when the text is not "yyyy-MM-dd HH:mm:ss".
     */
    public static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(DATE_TIME).parse(text);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 0 when the text cannot be parsed.
     */
    public static long parseMillis(String text) {
        Date date = parseDate(text);
        return date == null ? 0 : date.getTime();
    }

    public static long parseDateTime(String text) {
        return parseMillis(text);
    }

    public static long parseTime(String text) {
        return parseMillis(text);
    }

    public static long toMillis(String text) {
        return parseMillis(text);
    }
}
