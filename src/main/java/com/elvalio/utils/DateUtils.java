/*
 * Static date helpers: relative "time ago" labels built from a UTC timestamp string, and
 * conversions between age-range indexes, stored codes and labels.
 */
package com.elvalio.utils;

import android.content.Context;

import com.elvalio.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    public static Date getUtcNow() {
        // A Date holds an instant, so the UTC calendar does not change getTime(); it equals the
        // current time.
        return Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();
    }

    public static String currentTimeMillisString() {
        return String.valueOf(System.currentTimeMillis());
    }

    public static long minutesBetween(long fromTime, long toTime) {
        long diff = toTime - fromTime;
        long diffSeconds = diff / 1000;
        // Whole minutes, truncated toward zero: 150,000 ms gives 2, and a toTime before fromTime
        // gives a negative count.
        long diffMinutes = diff / (60 * 1000);
        long diffHours = diff / (60 * 60 * 1000);
        long diffDays = diff / (24 * 60 * 60 * 1000);
        return diffMinutes;
    }

    public static String timeAgo(Context context, String createdTimeString, String pattern) {
        // Null input, a parse failure, a future time or a time at or below zero all fall back to
        // the "now" string.
        if (createdTimeString == null || pattern == null) return context.getString(R.string.now);
        long createdTime;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
            // The string is read as UTC, matching getUtcNow below.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            createdTime = dateFormat.parse(createdTimeString).getTime();
        } catch (Exception e) {
            e.printStackTrace();
            return context.getString(R.string.now);
        }
        // Timestamp was stored in Seconds unix timestamp
        // Convert it to Milliseconds
        if ((createdTime < 1000000000000L)) {
            createdTime = createdTime * 1000;
        }
        long now = getUtcNow().getTime();
        if (createdTime > now || createdTime <= 0) {
            return context.getString(R.string.now);
        }
        final long diff = now - createdTime;
        if (diff < 1 * 60 * 1000) {
            return context.getString(R.string.now);
        } else if (diff < 2 * 60 * 1000) {
            return "1m";
        } else if (diff < 50 * 60 * 1000) {
            // Covers 2 to 49 minutes, for example 5 min 30 s gives "5m"; 50 to 89 minutes collapse
            // to "1h".
            return diff / (60 * 1000) + "m";
        } else if (diff < 90 * 60 * 1000) {
            return "1h";
        } else if (diff < 24 * 60 * 60 * 1000) {
            // Integer hours, so 90 minutes gives "1h" and 23 h 59 min gives "23h".
            return diff / (60 * 60 * 1000) + "h";
        } else if (diff < 48 * 60 * 60 * 1000) {
            return context.getString(R.string.yesterday);
        } else {
            // From 48 hours on, whole days followed by the day_prefix string: 72 hours gives "3"
            // plus that string.
            return diff / (24 * 60 * 60 * 1000) + context.getString(R.string.day_prefix);
        }
    }

    /**
     * Maps a picker index 0..3 to a stored code whose digits join the range bounds, as 1518 for
     * "15-18"; other indexes give -1.
     */
    public static int ageRangeToValue(int index) {
        switch (index) {
            case 0:
                return 15;
            case 1:
                return 1518;
            case 2:
                return 1825;
            case 3:
                return 25;
        }
        return -1;
    }

    public static String valueToAgeRangeLabel(int value) {
        switch (value) {
            case 15:
                return "-15";
            case 1518:
                return "15-18";
            case 1825:
                return "18-25";
            case 25:
                return "+25";
        }
        // Unknown codes, including -1, give an empty label.
        return "";
    }

    public static int ageRangeToIndex(int range) {
        switch (range) {
            case 15:
                return 0;
            case 1518:
                return 1;
            case 25:
                return 3;
        }
        // Any code other than 15, 1518 and 25, including 1825, maps to index 2.
        return 2;
    }
}
