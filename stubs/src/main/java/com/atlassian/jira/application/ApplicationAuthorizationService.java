/* Stand-in for the host's API: only the members the plug-ins call. */
package com.atlassian.jira.application;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.user.ApplicationUser;

public interface ApplicationAuthorizationService {
    boolean isApplicationInstalledAndLicensed(ApplicationKey key);

    /** Whether the user has access to the application (through the groups of its role). */
    boolean canUseApplication(ApplicationUser user, ApplicationKey key);
}
