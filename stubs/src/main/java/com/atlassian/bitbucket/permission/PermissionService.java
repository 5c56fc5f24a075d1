// Stand-in for the host's API (Bitbucket): only the members the plug-ins call.
package com.atlassian.bitbucket.permission;

import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

import java.util.Set;

public interface PermissionService {
    /** Groups granted this global permission. */
    Page<String> getGrantedGroups(Permission permission, PageRequest pageRequest);

    /** Names of the users holding this global permission, directly or through a group. */
    Set<String> getUsersWithPermission(Permission permission);
}
