// Stand-in for the host's API (Bitbucket): only the members the plug-ins call.
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.permission.Permission;

/** Runs operations with added permissions. */
public interface SecurityService {
    EscalatedSecurityContext withPermission(Permission permission, String reason);

    EscalatedSecurityContext escalate(String reason);
}
