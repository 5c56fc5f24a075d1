/*
 * Defines scheduling and status queries for jobs identified by class; in this code every caller
 * passes IUMWatcherJob.class.
 */
package de.landevex.apps.confluence.ium.job;

import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.scheduler.status.RunDetails;

import java.util.Date;
import java.util.List;

public interface MonitorJobRunner {
    /**
     * Returns the key of the scheduled job, which the controller logs.
     */
    String doSchedule(JobData jobData, IJob job) throws SchedulerServiceException;

    void doUnSchedule(Class clazz) throws SchedulerServiceException;

    JobDetails getJobDetails(Class clazz);

    List<JobDetails> getJobsByJobRunnerKey(Class clazz);

    Date getNextRunDate(Class clazz);

    /**
     * The extra argument is a millisecond offset.
     */
    Date calculateNextRunTime(Class clazz, long extra);

    RunDetails getLastRunForJob(Class clazz);

    RunDetails getLastSuccessfulRunForJob(Class clazz);

    boolean isWorking(Class clazz);

    void updateLastRunTime(Class clazz, long timestamp);
}
