// Stand-in for the host's API (atlassian-scheduler): only the members the plug-ins call.
package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/** A scheduled job as the scheduler holds it. */
public interface JobDetails {
    JobId getJobId();

    JobRunnerKey getJobRunnerKey();

    RunMode getRunMode();

    Schedule getSchedule();

    /** Next time it fires, or null when it won't fire again. */
    Date getNextRunTime();

    Map<String, Serializable> getParameters();

    /** Whether a runner is registered for its key. */
    boolean isRunnable();
}
