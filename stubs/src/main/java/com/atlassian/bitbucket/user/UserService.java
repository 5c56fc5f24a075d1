// Stand-in for the host's API (Bitbucket): only the members the plug-ins call.
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

public interface UserService {
    /** The user with this name, or null. */
    ApplicationUser getUserByName(String userName);

    boolean isUserInGroup(ApplicationUser user, String groupName);

    boolean isUserInGroup(String userName, String groupName);

    /** Group names, sorted. */
    Page<String> findGroups(PageRequest pageRequest);

    Page<ApplicationUser> findUsersByGroup(String groupName, PageRequest pageRequest);
}
