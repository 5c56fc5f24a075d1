// Stand-in for the host's API (Crowd): only the members the plug-ins call.
package com.atlassian.crowd.search.query.membership;

import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;

/**
 * Members (findChildren) or memberships (parents) of the named entity. startingAt and
 * returningAtMost return changed copies.
 */
public class MembershipQuery<T> implements Query<T> {
    private final int maxResults;
    private final int startIndex;
    private final boolean findChildren;
    private final EntityDescriptor entityToReturn;
    private final Class<T> returnType;
    private final EntityDescriptor entityToMatch;
    private final SearchRestriction searchRestriction;
    private final String entityNameToMatch;

    /**
     * Stores every argument unchecked, while Crowd's constructor rejects a null entity descriptor,
     * a negative start index and a maxResults that is neither positive nor ALL_RESULTS.
     */
    public MembershipQuery(int maxResults, int startIndex, boolean findChildren, EntityDescriptor entityToReturn,
                           Class<T> returnType, EntityDescriptor entityToMatch, SearchRestriction searchRestriction,
                           String entityNameToMatch) {
        this.maxResults = maxResults;
        this.startIndex = startIndex;
        this.findChildren = findChildren;
        this.entityToReturn = entityToReturn;
        this.returnType = returnType;
        this.entityToMatch = entityToMatch;
        this.searchRestriction = searchRestriction;
        this.entityNameToMatch = entityNameToMatch;
    }

    /**
     * These copies skip the same checks, so a negative index or a zero maximum is kept as given.
     */
    public MembershipQuery<T> startingAt(int index) {
        return new MembershipQuery<>(maxResults, index, findChildren, entityToReturn, returnType, entityToMatch, searchRestriction, entityNameToMatch);
    }

    public MembershipQuery<T> returningAtMost(int max) {
        return new MembershipQuery<>(max, startIndex, findChildren, entityToReturn, returnType, entityToMatch, searchRestriction, entityNameToMatch);
    }

    @Override
    public EntityDescriptor getEntityDescriptor() {
        return entityToReturn;
    }

    @Override
    public SearchRestriction getSearchRestriction() {
        return searchRestriction;
    }

    @Override
    public int getStartIndex() {
        return startIndex;
    }

    @Override
    public int getMaxResults() {
        return maxResults;
    }

    @Override
    public Class<T> getReturnType() {
        return returnType;
    }

    public boolean isFindChildren() {
        return findChildren;
    }

    public EntityDescriptor getEntityToMatch() {
        return entityToMatch;
    }

    public String getEntityNameToMatch() {
        return entityNameToMatch;
    }

    @Override
    public String toString() {
        return "MembershipQuery{" + entityToReturn + (findChildren ? " children of " : " parents of ") + entityToMatch
                + " " + entityNameToMatch + ", restriction=" + searchRestriction + ", start=" + startIndex + ", max=" + maxResults + '}';
    }
}
