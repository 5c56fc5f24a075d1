// Stand-in for the host's API (atlassian-scheduler): only the members the plug-ins call.
package com.atlassian.scheduler;

/** Carries out the runs of the jobs scheduled under its key. */
public interface JobRunner {
    /** null counts as success. */
    JobRunnerResponse runJob(JobRunnerRequest request);
}
