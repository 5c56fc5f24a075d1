// Stand-in for the host's API (Bitbucket): only the members the plug-ins call.
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

import java.util.Set;

public interface UserAdminService {
    void addMembersToGroup(String groupName, Set<String> userNames);

    void addUserToGroups(String userName, Set<String> groupNames);

    void removeUserFromGroup(String groupName, String userName);

    /** Members of the group whose name contains {@code filter}. */
    Page<DetailedUser> findUsersWithGroup(String groupName, String filter, PageRequest pageRequest);
}
