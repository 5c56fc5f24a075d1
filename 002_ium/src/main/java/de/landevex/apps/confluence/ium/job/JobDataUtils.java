/*
 * Each job has a create method for its regular schedule and a Fake variant. The private helpers
 * turn stored strings into milliseconds, a starting hour and an optional cron, and fall back to
 * defaults for bad values. Extra per-job values go into the JobData parameters map under fixed
 * string keys.
 */
package de.landevex.apps.confluence.ium.job;

import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.util.Constants;
import de.landevex.apps.confluence.ium.util.ParseUtil;

import org.apache.commons.lang3.StringUtils;

import java.util.concurrent.TimeUnit;

/**
 * Builds the JobData of each job from the stored settings. Repeat intervals are stored in hours
 * (default 24) with a starting hour; a stored cron expression, where the job supports one, wins
 * over the interval. The licence interval is stored in minutes. "Fake" data is the short test
 * schedule the REST start calls use: a short interval starting now.
 */
public final class JobDataUtils {

    static final long DEFAULT_REPEAT_HOURS = 24;
    static final long DEFAULT_LICENSE_MINUTES = 60;
    static final long FAKE_INTERVAL = TimeUnit.MINUTES.toMillis(2);

    private JobDataUtils() {
    }

    /**
     * Converts hours to milliseconds with a 24-hour fallback: "6" gives 21,600,000 ms, while "0",
     * a negative value, or text for which safeParseInt returns the fallback 0 all give 86,400,000
     * ms.
     */
    private static long hours(String value) {
        long h = ParseUtil.safeParseInt(value, 0);
        return TimeUnit.HOURS.toMillis(h > 0 ? h : DEFAULT_REPEAT_HOURS);
    }

    /**
     * Keeps the starting hour only within 0..23; "24" or "-1" returns def, the per-job default (1
     * for the cleanup job, 2 for sync, 3 for daily).
     */
    private static int hour(String value, int def) {
        int h = ParseUtil.safeParseInt(value, def);
        return h >= 0 && h < 24 ? h : def;
    }

    /**
     * A cron string is used only when its Constants flag is on and the stored value is not blank;
     * otherwise null, so the job falls back to the interval.
     */
    private static String cron(boolean enabled, String value) {
        return enabled && StringUtils.isNotBlank(value) ? value.trim() : null;
    }

    /**
     * Shared base for the fake and short-period jobs: starting hour 0, no cron, and the
     * start_immediate flag set.
     */
    private static JobData startNow(long interval) {
        JobData jobData = new JobData(interval, 0, null);
        jobData.getParameters().put("start_immediate", Boolean.TRUE);
        return jobData;
    }

    private static long removalInactivity() {
        // Stored in minutes with fallback 0, so "30" becomes 1,800,000 ms.
        return TimeUnit.MINUTES.toMillis(ParseUtil.safeParseInt(DAO.getRemovalInactivityDuration(), 0));
    }

    // CleanJob (IUMClusterJob)
    public static JobData createIUMJobData() {
        JobData jobData = new JobData(hours(DAO.getRepeatInterval()), hour(DAO.getStartingFrom(), 1),
                cron(Constants.CRON_REMOVAL, DAO.getRemovalCronExpression()));
        jobData.getParameters().put("inactivity_interval", removalInactivity());
        return jobData;
    }

    public static JobData createFakeIUMJobData() {
        JobData jobData = startNow(FAKE_INTERVAL);
        jobData.getParameters().put("inactivity_interval", removalInactivity());
        // Unlike the regular cleanup data, the fake one also repeats its interval and starting
        // hour as parameters.
        jobData.getParameters().put("repeat_interval", FAKE_INTERVAL);
        jobData.getParameters().put("starting_from", 0);
        return jobData;
    }

    // SyncJob
    public static JobData createIUMSyncJobData() {
        JobData jobData = new JobData(hours(DAO.getSyncRepeatInterval()), hour(DAO.getSyncStartingFrom(), 2),
                cron(Constants.CRON_SYNC, DAO.getSyncCronExpression()));
        putSyncGroups(jobData);
        return jobData;
    }

    public static JobData createFakeIUMSyncJobData() {
        JobData jobData = startNow(FAKE_INTERVAL);
        putSyncGroups(jobData);
        return jobData;
    }

    private static void putSyncGroups(JobData jobData) {
        // defaultString turns a missing setting into an empty string, so these keys always hold a
        // String, never null.
        jobData.getParameters().put("source_all_groups", StringUtils.defaultString(DAO.getSyncAllSrcGoups()));
        jobData.getParameters().put("target_all_group", StringUtils.defaultString(DAO.getSyncAllTargetGoups()));
    }

    // DailyJob
    public static JobData createIUMDailyJobData() {
        return dailyJobData();
    }

    public static JobData createFakeIUMDailyJobData() {
        return startNow(FAKE_INTERVAL);
    }

    // DailyEventJob
    public static JobData createIUMDailyEventJobData() {
        JobData jobData = dailyJobData();
        // This extra parameter is the only difference from the daily job data.
        jobData.getParameters().put("daily_event_from", "-1");
        return jobData;
    }

    public static JobData createFakeIUMDailyEventJobData() {
        JobData jobData = startNow(FAKE_INTERVAL);
        jobData.getParameters().put("daily_event_from", "-1");
        return jobData;
    }

    private static JobData dailyJobData() {
        return new JobData(hours(DAO.getDailyRepeatInterval()), hour(DAO.getDailyStartingFrom(), 3),
                cron(Constants.CRON_DAILY, DAO.getDailyCronExpression()));
    }

    // LevelJob (IUMWatcherJob)
    public static JobData createWatcherJobData() {
        // Uses a fixed interval from Constants, not from the settings; unlike
        // createIUMWatcherJobData it sets no start_immediate flag.
        return new JobData(TimeUnit.MINUTES.toMillis(Constants.DEFAULT_WATCHER_JOB_MIN_INTERVAL), 0, null);
    }

    public static JobData createIUMWatcherJobData() {
        return startNow(TimeUnit.MINUTES.toMillis(Constants.DEFAULT_WATCHER_JOB_MIN_INTERVAL));
    }

    public static JobData createFakeIUMWatcherJobData() {
        return startNow(FAKE_INTERVAL);
    }

    // LicenseJob
    public static JobData createIUMLicenseJobData() {
        // The licence interval is in minutes with its own 60-minute fallback: unset or 0 gives
        // 3,600,000 ms.
        long minutes = ParseUtil.safeParseInt(DAO.getSyncLicenseInterval(), 0);
        return startNow(TimeUnit.MINUTES.toMillis(minutes > 0 ? minutes : DEFAULT_LICENSE_MINUTES));
    }

    public static JobData createFakeIUMLicenseJobData() {
        return startNow(FAKE_INTERVAL);
    }

    // MembershipJob
    public static JobData createIUMMembershipJobData() {
        return startNow(TimeUnit.MINUTES.toMillis(Constants.MEMBERSHIP_REPEAT_INTERVAL));
    }

    public static JobData createFakeIUMMembershipJobData() {
        return startNow(FAKE_INTERVAL);
    }

    // AccessJob
    public static JobData createIUMAccessJobData() {
        return startNow(TimeUnit.SECONDS.toMillis(Constants.ACCESS_DELAY_SEC));
    }

    /**
     * Same data as createIUMAccessJobData; the access job has no shorter fake period.
     */
    public static JobData createFakeIUMAccessJobData() {
        return startNow(TimeUnit.SECONDS.toMillis(Constants.ACCESS_DELAY_SEC));
    }
}
