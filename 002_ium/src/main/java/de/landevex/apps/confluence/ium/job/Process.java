/*
 * String names of job kinds, compared with ProcessResult.getProcess() when results are saved,
 * where LICENSE_JOB and WATCHER_JOB results get their own storage rules.
 */
package de.landevex.apps.confluence.ium.job;

public class Process {

    public static final String CLEAN_JOB = "CleanJob";
    public static final String SYNC_JOB = "SyncJob";
    public static final String DAILY_JOB = "DailyJob";
    public static final String DAILY_EVENT_JOB = "DailyEventJob";
    public static final String WATCHER_JOB = "LevelJob";
    public static final String LICENSE_JOB = "LicenseJob";

    public static final String ACCESS_JOB = "AccessJob";
    public static final String MEMBERSHIP_JOB = "MembershipJob";
}
