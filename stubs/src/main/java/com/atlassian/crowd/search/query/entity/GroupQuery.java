// Stand-in for the host's API (Crowd): only the members the plug-ins call.
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.model.group.GroupType;
import com.atlassian.crowd.search.EntityDescriptor;

/** Groups (or group names) matching a restriction. */
public class GroupQuery<T> implements Query<T> {
    private final Class<T> returnType;
    private final GroupType groupType;
    private final SearchRestriction restriction;
    private final int startIndex;
    private final int maxResults;

    public GroupQuery(Class<T> returnType, GroupType groupType, SearchRestriction restriction, int startIndex, int maxResults) {
        this.returnType = returnType;
        this.groupType = groupType;
        this.restriction = restriction;
        this.startIndex = startIndex;
        this.maxResults = maxResults;
    }

    public EntityDescriptor getEntityDescriptor() {
        return EntityDescriptor.group();
    }

    public SearchRestriction getSearchRestriction() {
        return restriction;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public Class<T> getReturnType() {
        return returnType;
    }

    public GroupType getGroupType() {
        return groupType;
    }
}
