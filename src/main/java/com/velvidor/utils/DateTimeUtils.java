package com.velvidor.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Dates for the startDate/endDate filter parameters, formatted as yyyy-MM-dd.
 */
public class DateTimeUtils {
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public String getToday() {
        return format.format(Calendar.getInstance().getTime());
    }

    public String getYesterday() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        return format.format(cal.getTime());
    }

    public String getFirstDayOfThisWeek() {
        return format.format(getFirstDayOfWeek(0).getTime());
    }

    public String getFirstDayOfLastWeek() {
        return format.format(getFirstDayOfWeek(-1).getTime());
    }

    public String getLastDayOfLastWeek() {
        Calendar cal = getFirstDayOfWeek(0);
        cal.add(Calendar.DATE, -1);
        return format.format(cal.getTime());
    }

    public String getFirstDayOfThisMonth() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return format.format(cal.getTime());
    }

    public String getFirstDayOfLastMonth() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, -1);
        return format.format(cal.getTime());
    }

    public String getLastDayOfLastMonth() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.DATE, -1);
        return format.format(cal.getTime());
    }

    public String getOldDate() {
        Calendar cal = Calendar.getInstance();
        cal.set(1970, Calendar.JANUARY, 1);
        return format.format(cal.getTime());
    }

    private Calendar getFirstDayOfWeek(int weeksBack) {
        Calendar cal = Calendar.getInstance();
        int diff = (cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7;
        cal.add(Calendar.DATE, -diff);
        cal.add(Calendar.WEEK_OF_YEAR, weeksBack);
        return cal;
    }
}
