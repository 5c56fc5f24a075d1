// Stand-in for the host's API (atlassian-scheduler): only the members the plug-ins call.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.status.RunDetails;

/** Run history of the jobs. */
public interface SchedulerHistoryService {
    /** The last run of the job, or null. */
    RunDetails getLastRunForJob(JobId jobId);

    /** The last successful run of the job, or null. */
    RunDetails getLastSuccessfulRunForJob(JobId jobId);
}
