// Stand-in for the host's API (atlassian-scheduler): only the members the plug-ins call.
package com.atlassian.scheduler.config;

import java.util.TimeZone;

/** A cron schedule: a Quartz-style expression (with seconds) and its time zone (null = default). */
public final class CronScheduleInfo {
    private final String cronExpression;
    private final TimeZone timeZone;

    CronScheduleInfo(String cronExpression, TimeZone timeZone) {
        this.cronExpression = cronExpression;
        this.timeZone = timeZone;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }
}
