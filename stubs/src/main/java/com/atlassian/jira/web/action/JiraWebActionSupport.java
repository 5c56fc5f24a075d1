/* Stand-in for the host's API: only the members the plug-ins call. */
package com.atlassian.jira.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Base of web actions: the host binds request parameters to setters, calls execute() or the
 * command method doX(), and renders the view named by the returned result with $action.
 */
public class JiraWebActionSupport {
    public String execute() throws Exception {
        return "success";
    }

    public ApplicationUser getLoggedInUser() {
        return ComponentAccessor.getComponent(JiraAuthenticationContext.class).getLoggedInUser();
    }
}
