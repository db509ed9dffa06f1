package com.velvidor.helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Server dates are UTC in the form yyyy-MM-ddTHH:mm:ss (fractions of a second or a zone suffix
 * after that are ignored). They are turned into local Calendars and display strings.
 */
public class DateTimeHelper {
    private static final String SERVER_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String LOCAL_FORMAT = "dd MMM yyyy HH:mm";

    /**
     * Returns null when the text is empty or not a server date.
     */
    public static Calendar getDateTime(String serverDate) {
        if (StringHelper.isNullOrEmpty(serverDate) || serverDate.length() < 19) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(SERVER_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(format.parse(serverDate.substring(0, 19)));
            return cal;
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getDateTimeStringByFormat(Calendar calendar, String pattern) {
        if (calendar == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        return format.format(calendar.getTime());
    }

    public static String getLocalTime(String serverDate) {
        return getDateTimeStringByFormat(getDateTime(serverDate), LOCAL_FORMAT);
    }

    /**
     * "Today", "Yesterday" or "n days ago" for a server date; empty when there is no date.
     */
    public static String getRelatedDays(String date) {
        Calendar cal = getDateTime(date);
        if (cal == null) {
            return "";
        }
        Calendar today = startOfDay(Calendar.getInstance());
        Calendar day = startOfDay(cal);
        long days = TimeUnit.MILLISECONDS.toDays(today.getTimeInMillis() - day.getTimeInMillis());
        if (days <= 0) {
            return "Today";
        } else if (days == 1) {
            return "Yesterday";
        }
        return days + " days ago";
    }

    public static boolean isToday(Calendar calendar) {
        if (calendar == null) {
            return false;
        }
        Calendar today = Calendar.getInstance();
        return today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR);
    }

    private static Calendar startOfDay(Calendar calendar) {
        Calendar cal = (Calendar) calendar.clone();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }
}
