// Stand-in for the host's API (atlassian-scheduler): only the members the plug-ins call.
package com.atlassian.scheduler.status;

import java.util.Date;

/** One finished run of a job. */
public interface RunDetails {
    Date getStartTime();

    long getDurationInMillis();

    RunOutcome getRunOutcome();

    String getMessage();
}
