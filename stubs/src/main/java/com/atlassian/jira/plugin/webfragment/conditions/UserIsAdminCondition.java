// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.jira.plugin.webfragment.conditions;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

/** Shows a web fragment to Jira administrators only. */
public class UserIsAdminCondition implements Condition {
    private final GlobalPermissionManager permissionManager;
    private final JiraAuthenticationContext authenticationContext;

    public UserIsAdminCondition(GlobalPermissionManager permissionManager, JiraAuthenticationContext authenticationContext) {
        this.permissionManager = permissionManager;
        this.authenticationContext = authenticationContext;
    }

    @Override
    public void init(Map<String, String> params) {
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        return permissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, authenticationContext.getLoggedInUser());
    }
}
