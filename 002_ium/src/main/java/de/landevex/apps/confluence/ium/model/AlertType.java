package de.landevex.apps.confluence.ium.model;

/**
 * Kinds of admin alerts; the value is what IUM_ALERT.TYPE stores.
 */
public enum AlertType {
    ALERT_NONE(0),
    ALERT_JOBSYNC(1),
    ALERT_JOBS_MEMBERSHIP(2),
    ALERT_JOBS_QUEUE(3),
    ALERT_LICENSE_EXPIRE(4);

    private final int value;

    AlertType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
