// Stand-in for the host's API (Crowd): only the members the plug-ins call.
package com.atlassian.crowd.embedded.api;

/** Users, groups and memberships of the host's directory. */
public interface CrowdService {
    <T> Iterable<T> search(Query<T> query);

    User getUser(String name);

    Group getGroup(String name);

    boolean isUserMemberOfGroup(String userName, String groupName);
}
