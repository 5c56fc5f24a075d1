// Stand-in for the host's API (Crowd): only the members the plug-ins call.
package com.atlassian.crowd.embedded.api;

import com.atlassian.crowd.search.EntityDescriptor;

/** A search for users or groups (or their names). */
public interface Query<T> {
    EntityDescriptor getEntityDescriptor();

    SearchRestriction getSearchRestriction();

    int getStartIndex();

    /** -1 for all. */
    int getMaxResults();

    Class<T> getReturnType();
}
