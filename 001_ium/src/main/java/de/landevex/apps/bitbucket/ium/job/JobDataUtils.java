/*
 * Turns settings read through DAO into JobData for the cluster, sync, daily and access jobs.
 * Interval strings go through minutes() and start hours through hour(), and the cluster and sync
 * variants add their group settings to the parameter map. The fake variants ignore the stored
 * intervals and hours.
 */
package de.landevex.apps.bitbucket.ium.job;

import de.landevex.apps.bitbucket.ium.config.DAO;

/**
 * Builds the JobData of each job from the stored settings. Intervals are stored in minutes,
 * starting points as an hour of the day; empty or unreadable values fall back to the defaults
 * below. The "fake" variants run every minute, starting within seconds.
 */
public final class JobDataUtils {

    /**
     * Milliseconds per minute. Every interval leaves this class in milliseconds, as JobData
     * expects.
     */
    private static final long MINUTE = 60 * 1000L;
    static final long DEFAULT_CLUSTER_INTERVAL_MIN = 60;
    static final long DEFAULT_SYNC_INTERVAL_MIN = 60;
    static final long DEFAULT_DAILY_INTERVAL_MIN = 24 * 60;
    static final long ACCESS_INTERVAL_MIN = 1;
    static final long FAKE_INTERVAL_MIN = 1;
    /**
     * Start hour used when the stored hour is empty, unreadable or outside 0-23.
     */
    static final int DEFAULT_STARTING_FROM = 1;

    private JobDataUtils() {
    }

    /**
     * Example: a stored interval "30" and start "3" give 1,800,000 ms from hour 3. An empty
     * interval falls back to 60 minutes, which is 3,600,000 ms.
     */
    public static JobData createIUMJobData() {
        return clusterJobData(minutes(DAO.getRepeatInterval(), DEFAULT_CLUSTER_INTERVAL_MIN), hour(DAO.getStartingFrom()));
    }

    public static JobData createFakeIUMJobData() {
        JobData jobData = clusterJobData(FAKE_INTERVAL_MIN * MINUTE, 0);
        // Unlike the other variants, the fake cluster data also carries its own schedule in the
        // parameters: a Long of 60,000 ms and an Integer 0.
        jobData.getParameters().put("repeat_interval", jobData.getRepeatInterval());
        jobData.getParameters().put("starting_from", jobData.getStartingFrom());
        return jobData;
    }

    public static JobData createIUMSyncJobData() {
        return syncJobData(minutes(DAO.getSyncRepeatInterval(), DEFAULT_SYNC_INTERVAL_MIN), hour(DAO.getSyncStartingFrom()));
    }

    public static JobData createFakeIUMSyncJobData() {
        return syncJobData(FAKE_INTERVAL_MIN * MINUTE, 0);
    }

    /**
     * No parameters are added. A missing daily interval gives 1,440 minutes, which is 86,400,000
     * ms.
     */
    public static JobData createIUMDailyJobData() {
        return new JobData(minutes(DAO.getDailyRepeatInterval(), DEFAULT_DAILY_INTERVAL_MIN), hour(DAO.getDailyStartingFrom()));
    }

    public static JobData createFakeIUMDailyJobData() {
        return new JobData(FAKE_INTERVAL_MIN * MINUTE, 0);
    }

    /** Temporary seats are taken back soon after the request: the access job runs every minute. */
    public static JobData createIUMAccessJobData() {
        return new JobData(ACCESS_INTERVAL_MIN * MINUTE, 0);
    }

    public static JobData createFakeIUMAccessJobData() {
        return new JobData(FAKE_INTERVAL_MIN * MINUTE, 0);
    }

    /**
     * Group settings are read when the data is built, so each start picks up the groups stored at
     * that moment.
     */
    private static JobData clusterJobData(long repeatInterval, int startingFrom) {
        JobData jobData = new JobData(repeatInterval, startingFrom);
        jobData.getParameters().put("enable_groups", DAO.getIUMGroups());
        jobData.getParameters().put("disable_groups", DAO.getIUMGroupsDisabled());
        // The inactivity setting goes through the same minute conversion as the intervals, so this
        // parameter is in milliseconds. An unset or non-positive value gives 5 minutes, which is
        // 300,000 ms.
        jobData.getParameters().put("inactivity_interval", minutes(DAO.getInactivityDuration(), DEFAULT_USER_INACTIVITY_MIN));
        return jobData;
    }

    /**
     * Declared after its first textual use, but it is initialised with the other static constants
     * before any method can run, so clusterJobData always reads 5 here.
     */
    private static final long DEFAULT_USER_INACTIVITY_MIN = JobData.DEFAULT_USER_INACTIVITY_INTERVAL / MINUTE;

    private static JobData syncJobData(long repeatInterval, int startingFrom) {
        JobData jobData = new JobData(repeatInterval, startingFrom);
        // Missing sync groups become empty strings, while the cluster group values are put in
        // exactly as DAO returns them.
        jobData.getParameters().put("source_all_groups", nullToEmpty(DAO.getSyncAllSrcGoups()));
        jobData.getParameters().put("target_all_group", nullToEmpty(DAO.getSyncAllTargetGoups()));
        return jobData;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /** Minutes as stored (e.g. "30") to milliseconds; non-positive or unreadable values give the default. */
    static long minutes(String value, long defaultMinutes) {
        // Any RuntimeException counts as unreadable: NumberFormatException for text or empty
        // input, and NullPointerException from trim on null.
        try {
            long min = Long.parseLong(value.trim());
            // Zero and negative minutes fall back to the default too. Example: "0" with default 60
            // gives 3,600,000, and " 15 " is trimmed and gives 900,000.
            return (min > 0 ? min : defaultMinutes) * MINUTE;
        } catch (RuntimeException e) {
            return defaultMinutes * MINUTE;
        }
    }

    /**
     * Reads a start hour. Null, empty or non-numeric text and values outside 0-23 give
     * DEFAULT_STARTING_FROM. Example: "23" gives 23, and "24" gives 1.
     */
    static int hour(String value) {
        try {
            int hour = Integer.parseInt(value.trim());
            return hour >= 0 && hour < 24 ? hour : DEFAULT_STARTING_FROM;
        } catch (RuntimeException e) {
            return DEFAULT_STARTING_FROM;
        }
    }
}
