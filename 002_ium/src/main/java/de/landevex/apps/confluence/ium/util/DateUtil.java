package de.landevex.apps.confluence.ium.util;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Day and month helpers of the audit analytics. Days are local midnights, so a day is an exact
 * key for the DAY columns.
 */
public final class DateUtil {

    private DateUtil() {
    }

    /** Today at 00:00:00.000 local time. */
    public static Date getDate() {
        return startOfDay(new Date());
    }

    private static Date startOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** Day of month of the date, 0 for null. */
    public static int getDayFromDate(Date date) {
        if (date == null) {
            return 0;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.DAY_OF_MONTH);
    }

    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        return startOfDay(date1).equals(startOfDay(date2));
    }

    public static int getCurrentHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    /** First day (00:00) of the month; month is 1..12. */
    public static Date getFirstDayOfMonth(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        return c.getTime();
    }

    /** Last day (23:59:59.999) of the month; month is 1..12. */
    public static Date getLastDayOfMonth(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.MILLISECOND, -1);
        return c.getTime();
    }

    public static int getDaysInMonth(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** English month name; month is 1..12. */
    public static String getMonthName(int month) {
        if (month < 1 || month > 12) {
            return "";
        }
        return new DateFormatSymbols(Locale.ENGLISH).getMonths()[month - 1];
    }

    /** The current month and the 11 before it, newest first, keyed yyyyMM, valued "Month yyyy". */
    public static Map<String, String> getPrevious12Months() {
        Map<String, String> months = new LinkedHashMap<>();
        SimpleDateFormat key = new SimpleDateFormat("yyyyMM");
        SimpleDateFormat label = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < 12; i++) {
            months.put(key.format(c.getTime()), label.format(c.getTime()));
            c.add(Calendar.MONTH, -1);
        }
        return months;
    }
}
