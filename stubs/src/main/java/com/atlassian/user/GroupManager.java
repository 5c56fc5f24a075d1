// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.user;

public interface GroupManager {
    /** The group of that name, or null. */
    Group getGroup(String groupName) throws EntityException;

    void addMembership(Group group, User user) throws EntityException;

    void removeMembership(Group group, User user) throws EntityException;

    boolean hasMembership(Group group, User user) throws EntityException;
}
