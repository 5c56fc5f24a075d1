/*
 * Declares the scheduling facade the REST controller uses: schedule or unschedule a job identified
 * by its class, and look up its scheduler details, run history, next run date and whether a
 * schedule is active.
 */
package de.landevex.apps.bitbucket.ium.job;

import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.scheduler.status.RunDetails;

import java.util.Date;
import java.util.List;

public interface MonitorJobRunner {

    public String doSchedule(JobData jobData, IJob job) throws SchedulerServiceException;

    public void doUnSchedule(Class jobClass) throws SchedulerServiceException;

    public JobDetails getJobDetails(Class jobClass);

    public List<JobDetails> getJobsByJobRunnerKey(Class jobClass);

    public Date getNextRunDate(Class jobClass);

    public RunDetails getLastRunForJob(Class jobClass);

    public RunDetails getLastSuccessfulRunForJob(Class jobClass);

    public boolean isWorking(Class jobClass);
}
