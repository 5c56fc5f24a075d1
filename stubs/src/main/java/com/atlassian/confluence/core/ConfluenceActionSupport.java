// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.core;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.opensymphony.xwork2.ActionSupport;
import standin.host.HostContext;

/**
 * Base of the host's admin and page actions; the host services come from the host's components.
 */
public class ConfluenceActionSupport extends ActionSupport {
    protected PermissionManager permissionManager = HostContext.getComponent(PermissionManager.class);

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public ConfluenceUser getAuthenticatedUser() {
        return AuthenticatedUserThreadLocal.get();
    }

    public String doDefault() throws Exception {
        return INPUT;
    }
}
