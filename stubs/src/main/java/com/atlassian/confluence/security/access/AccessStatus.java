// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.security.access;

public enum AccessStatus {
    LICENSED_ACCESS, UNLICENSED_ANONYMOUS_ACCESS, NO_ACCESS;

    public boolean canUseConfluence() {
        return this == LICENSED_ACCESS;
    }
}
