package de.landevex.apps.confluence.ium.job;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * What MonitorJobRunnerImpl needs to schedule a job: the run parameters, an interval (ms) with
 * the hour of the first run, or a cron expression (null means the interval is used).
 */
public class JobData {

    public static final long DEFAULT_USER_INACTIVITY_INTERVAL = TimeUnit.HOURS.toMillis(1);
    public static final long DEFAULT_USER_INACTIVITY_SHORT_INTERVAL = TimeUnit.MINUTES.toMillis(30);

    private final Map<String, Serializable> parameters = new HashMap<>();
    private final long repeatInterval;
    private final int startingFrom;
    private final String cronExpression;

    public JobData(long repeatInterval, int startingFrom, String cronExpression) {
        this.repeatInterval = repeatInterval;
        this.startingFrom = startingFrom;
        this.cronExpression = cronExpression;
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

    public String getCronExpression() {
        return cronExpression;
    }
}
