package de.landevex.apps.confluence.ium.job;

/**
 * Turns a millisecond interval into a Quartz cron expression with a seconds field.
 */
public class IntervalToCronConverter {

    /**
     * Converts an interval in milliseconds to a Quartz-style cron expression (with a seconds field)
     * based on seconds, minutes, hours or days.
     *
     * @param intervalMillis The interval in milliseconds.
     * @param timeZone       Not used.
     * @return A cron expression representing the interval.
     */
    public static String convertIntervalToCron(long intervalMillis, String timeZone) {
        // Check for minimum interval
        if (intervalMillis < 1000) { // Minimum 1 second
            // Anything under one second is rejected.
            throw new IllegalArgumentException("Interval must be at least 1000 milliseconds (1 second).");
        }

        // Calculate seconds, minutes, hours, and days from milliseconds
        long intervalSeconds = intervalMillis / 1000;
        if (intervalSeconds < 60) { // Less than a minute, interval in seconds
            return "*/" + intervalSeconds + " * * * * ?"; // Run every X seconds
        }

        long intervalMinutes = intervalSeconds / 60;
        if (intervalMinutes < 60) { // Less than an hour, interval in minutes
            return "0 */" + intervalMinutes + " * * * ?"; // Run every X minutes
        }

        long intervalHours = intervalMinutes / 60;
        if (intervalHours < 24) { // Less than a day, interval in hours
            return "0 0 */" + intervalHours + " * * ?"; // Run every X hours
        }

        // Example: 36 hours becomes 1 day. The day-of-month step restarts each month.
        long intervalDays = intervalHours / 24;
        // For daily or longer intervals, specify the time of day for execution
        // Here, we assume midnight (00:00) as the default time
        return "0 0 0 */" + intervalDays + " * ?"; // Run every X days at midnight
    }

}
