// Stand-in for the host's API (Crowd): only the members the plug-ins call.
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.model.group.GroupType;
import com.atlassian.crowd.search.EntityDescriptor;

/** Groups (or group names) matching a restriction. */
public class GroupQuery<T> extends EntityQuery<T> {
    private final GroupType groupType;

    public GroupQuery(Class<T> returnType, GroupType groupType, SearchRestriction restriction, int startIndex, int maxResults) {
        super(returnType, EntityDescriptor.group(), restriction, startIndex, maxResults);
        this.groupType = groupType;
    }

    public GroupType getGroupType() {
        return groupType;
    }
}
