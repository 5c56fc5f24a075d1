// Stand-in for the host's API (Confluence): only the members the plug-ins call.
package com.atlassian.confluence.util;

/** Counts the users the host licence is charged for. */
public interface LicenseCalculator {
    int getNumberOfLicensedUsers();
}
