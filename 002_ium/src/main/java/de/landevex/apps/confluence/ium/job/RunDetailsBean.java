/*
 * Copies the fields of a scheduler RunDetails at construction, so the template reads plain values,
 * and a null run gives empty defaults.
 */
package de.landevex.apps.confluence.ium.job;

import com.atlassian.scheduler.status.RunDetails;

import java.util.Date;

/**
 * Template view of a scheduler run (last successful run shown on the job admin pages).
 */
public class RunDetailsBean {
    private final Date startTime;
    private final long durationInMillis;
    private final String runOutcome;
    private final String message;

    public RunDetailsBean(RunDetails runDetails) {
        this.startTime = runDetails != null ? runDetails.getStartTime() : null;
        this.durationInMillis = runDetails != null ? runDetails.getDurationInMillis() : 0;
        // The outcome is kept by its enum name; a null run or a null outcome gives an empty
        // string.
        this.runOutcome = runDetails != null && runDetails.getRunOutcome() != null ? runDetails.getRunOutcome().name() : "";
        this.message = runDetails != null ? runDetails.getMessage() : "";
    }

    public Date getStartTime() { return startTime; }
    public long getDurationInMillis() { return durationInMillis; }
    public String getRunOutcome() { return runOutcome; }
    public String getMessage() { return message; }
}
