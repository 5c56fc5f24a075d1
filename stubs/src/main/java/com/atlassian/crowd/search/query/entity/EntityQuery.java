// Stand-in for the host's API (Crowd): only the members the plug-ins call.
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;

/** Users or groups matching a restriction. */
public class EntityQuery<T> implements Query<T> {
    private final Class<T> returnType;
    private final EntityDescriptor entityDescriptor;
    private final SearchRestriction restriction;
    private final int startIndex;
    private final int maxResults;

    /**
     * Stores every argument unchecked, while Crowd's constructor rejects null parts, a negative
     * start index and a maxResults that is neither positive nor ALL_RESULTS.
     */
    public EntityQuery(Class<T> returnType, EntityDescriptor entityDescriptor, SearchRestriction restriction, int startIndex, int maxResults) {
        this.returnType = returnType;
        this.entityDescriptor = entityDescriptor;
        this.restriction = restriction;
        this.startIndex = startIndex;
        this.maxResults = maxResults;
    }

    public EntityDescriptor getEntityDescriptor() {
        return entityDescriptor;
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
}
