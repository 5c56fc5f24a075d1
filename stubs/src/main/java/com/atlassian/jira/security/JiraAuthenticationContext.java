/* Stand-in for the host's API: only the members the plug-ins call. */
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

public interface JiraAuthenticationContext {
    /** The user signed in for the current request, or null. */
    ApplicationUser getLoggedInUser();
}
