/*
 * Holds the string names of the four background jobs as shared constants.
 */
package de.landevex.apps.bitbucket.ium.job;

public class Process {

    public static final String CLEAN_JOB  = "CleanJob";
    public static final String SYNC_JOB   = "SyncJob";
    public static final String DAILY_JOB  = "DailyJob";
    public static final String ACCESS_JOB = "AccessJob";


}
