/*
 * Stores two comma-separated group lists and a moment five seconds after creation. Subclasses add
 * no state of their own. Callers read either the raw strings or the split arrays, along with that
 * moment.
 */
package de.landevex.apps.bitbucket.ium.job.access;

import java.util.concurrent.TimeUnit;

public abstract class IUMBaseAccess  {

    private String enableGroups;
    private String disableGroups;
    private long timestamp;

    public IUMBaseAccess(String enableGroups, String disableGroups) {
        this.enableGroups = enableGroups;
        this.disableGroups = disableGroups;
        // Example: an object built at 1000 ms gets a timestamp of 6000 ms.
        this.timestamp = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(5L);
    }

    public String[] getArrayEnableGroups() {
        // A null list gives null, not an empty array. The split does not trim, so "a, b" gives "a"
        // and " b".
        return enableGroups!=null ? enableGroups.split(",") : null;
    }

    public String[] getArrayDisableGroups() {
        return disableGroups!=null ? disableGroups.split(",") : null;
    }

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
