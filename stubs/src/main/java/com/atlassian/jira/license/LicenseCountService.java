// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.jira.license;

/** Counts the users the host licence bills: the active users of the host. */
public interface LicenseCountService {
    int totalBillableUsers();

    void flush();
}
