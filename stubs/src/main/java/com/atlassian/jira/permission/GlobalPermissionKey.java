/* Stand-in for the host's API: only the members the plug-ins call. */
package com.atlassian.jira.permission;

import java.util.Objects;

public final class GlobalPermissionKey {
    /**
     * Only these two keys exist here, whereas Jira defines more, such as BULK_CHANGE.
     */
    public static final GlobalPermissionKey ADMINISTER = new GlobalPermissionKey("ADMINISTER");
    public static final GlobalPermissionKey SYSTEM_ADMIN = new GlobalPermissionKey("SYSTEM_ADMIN");

    private final String key;

    private GlobalPermissionKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GlobalPermissionKey && Objects.equals(key, ((GlobalPermissionKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
