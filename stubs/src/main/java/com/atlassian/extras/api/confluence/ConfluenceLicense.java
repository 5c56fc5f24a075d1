// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.extras.api.confluence;

/** The host's own licence. */
public interface ConfluenceLicense {
    int getMaximumNumberOfUsers();

    boolean isUnlimitedNumberOfUsers();

    String getServerId();
}
