// Stand-in for the host's API (atlassian-scheduler): only the members the plug-ins call.
package com.atlassian.scheduler.config;

import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

/** When a job runs: an interval schedule or a cron schedule. */
public final class Schedule {
    public enum Type { INTERVAL, CRON_EXPRESSION }

    private final IntervalScheduleInfo intervalScheduleInfo;
    private final CronScheduleInfo cronScheduleInfo;

    private Schedule(IntervalScheduleInfo interval, CronScheduleInfo cron) {
        this.intervalScheduleInfo = interval;
        this.cronScheduleInfo = cron;
    }

    public static Schedule forInterval(long intervalInMillis, Date firstRunTime) {
        if (intervalInMillis < 0) {
            throw new IllegalArgumentException("intervalInMillis must not be negative");
        }
        return new Schedule(new IntervalScheduleInfo(firstRunTime, intervalInMillis), null);
    }

    public static Schedule runOnce(Date runTime) {
        return forInterval(0L, runTime);
    }

    public static Schedule forCronExpression(String cronExpression) {
        return forCronExpression(cronExpression, null);
    }

    public static Schedule forCronExpression(String cronExpression, TimeZone timeZone) {
        return new Schedule(null, new CronScheduleInfo(Objects.requireNonNull(cronExpression, "cronExpression"), timeZone));
    }

    public Type getType() {
        return cronScheduleInfo != null ? Type.CRON_EXPRESSION : Type.INTERVAL;
    }

    /** The interval part, or null for a cron schedule. */
    public IntervalScheduleInfo getIntervalScheduleInfo() {
        return intervalScheduleInfo;
    }

    /** The cron part, or null for an interval schedule. */
    public CronScheduleInfo getCronScheduleInfo() {
        return cronScheduleInfo;
    }
}
