package de.landevex.apps.bitbucket.ium.job;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * What MonitorJobRunnerImpl needs to schedule a job: the parameters handed to the job runner,
 * the repeat interval in milliseconds and the hour (0-23) of the first run.
 */
public class JobData {

    /** Inactivity after which a member of an enable group loses the seat: 5 minutes. */
    public static final long DEFAULT_USER_INACTIVITY_INTERVAL = 5 * 60 * 1000L;

    private final Map<String, Serializable> parameters = new HashMap<>();
    private final long repeatInterval;
    private final int startingFrom;

    public JobData(long repeatInterval, int startingFrom) {
        this.repeatInterval = repeatInterval;
        this.startingFrom = startingFrom;
    }

    public Map<String, Serializable> getParameters() {
        return parameters;
    }

    public long getRepeatInterval() {
        return repeatInterval;
    }

    public int getStartingFrom() {
        return startingFrom;
    }
}
