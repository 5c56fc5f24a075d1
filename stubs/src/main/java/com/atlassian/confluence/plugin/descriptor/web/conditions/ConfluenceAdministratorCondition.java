// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.plugin.descriptor.web.conditions;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

/** Shows a web fragment to Confluence administrators only. */
public class ConfluenceAdministratorCondition implements Condition {
    private final PermissionManager permissionManager;

    public ConfluenceAdministratorCondition(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    @Override
    public void init(Map<String, String> params) {
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        return permissionManager.isConfluenceAdministrator(AuthenticatedUserThreadLocal.get());
    }
}
