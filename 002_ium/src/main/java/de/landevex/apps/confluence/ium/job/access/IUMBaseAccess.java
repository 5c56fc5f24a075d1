/*
 * Holds a user's pending group change as two comma-separated group lists plus a due time, which
 * the constructor sets to now plus Constants.ACCESS_DELAY_SEC seconds. The array getters split the
 * stored strings again on every call.
 */
package de.landevex.apps.confluence.ium.job.access;

import de.landevex.apps.confluence.ium.util.Constants;

import java.util.concurrent.TimeUnit;

public abstract class IUMBaseAccess {
    private String enableGroups;
    private String disableGroups;
    private long timestamp;


    // The timestamp is the current time + 5 seconds.

    public IUMBaseAccess(String enableGroups, String disableGroups) {
        this.enableGroups = enableGroups;
        this.disableGroups = disableGroups;
        this.timestamp = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(Constants.ACCESS_DELAY_SEC);
    }

    // get the arrays of group
    public String[] getArrayEnableGroups(){
        // A null list yields null rather than an empty array, and split does not trim, so "a, b"
        // gives "a" and " b".
        return this.enableGroups != null ? this.enableGroups.split(",") : null;
    }

    public String[] getArrayDisableGroups(){
        return this.disableGroups != null ? this.disableGroups.split(",") : null;
    }

    // get groups as strings
    public String getEnableGroups() {
        return enableGroups;
    }

    public String getDisableGroups() {
        return disableGroups;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "IUMBaseAccess{" +
                "enableGroups='" + enableGroups + '\'' +
                ", disableGroups='" + disableGroups + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }
}
