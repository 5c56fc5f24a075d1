// Stand-in for the host's API (Crowd): only the members the plug-ins call.
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

public final class QueryBuilder {
    private QueryBuilder() {
    }

    public static <T> MembershipQuery<T> createMembershipQuery(int maxResults, int startIndex, boolean findChildren,
                                                               EntityDescriptor entityToReturn, Class<T> returnType,
                                                               EntityDescriptor entityToMatch, SearchRestriction searchRestriction,
                                                               String entityNameToMatch) {
        return new MembershipQuery<>(maxResults, startIndex, findChildren, entityToReturn, returnType, entityToMatch,
                searchRestriction, entityNameToMatch);
    }

    public static <T> PartialEntityQuery<T> queryFor(Class<T> returnType, EntityDescriptor entity) {
        // With no with() call, the restriction here stays null, where Crowd puts its
        // no-restriction instance.
        return new PartialEntityQuery<>(returnType, entity, null);
    }

    public static final class PartialEntityQuery<T> {
        private final Class<T> returnType;
        private final EntityDescriptor entity;
        private final SearchRestriction restriction;

        PartialEntityQuery(Class<T> returnType, EntityDescriptor entity, SearchRestriction restriction) {
            this.returnType = returnType;
            this.entity = entity;
            this.restriction = restriction;
        }

        public PartialEntityQuery<T> with(SearchRestriction searchRestriction) {
            return new PartialEntityQuery<>(returnType, entity, searchRestriction);
        }

        public com.atlassian.crowd.search.query.entity.EntityQuery<T> returningAtMost(int maxResults) {
            return new com.atlassian.crowd.search.query.entity.EntityQuery<>(returnType, entity, restriction, 0, maxResults);
        }

        public PartialMembershipQuery<T> childrenOf(EntityDescriptor entityToMatch) {
            return new PartialMembershipQuery<>(this, true, entityToMatch);
        }

        public PartialMembershipQuery<T> parentsOf(EntityDescriptor entityToMatch) {
            return new PartialMembershipQuery<>(this, false, entityToMatch);
        }
    }

    public static final class PartialMembershipQuery<T> {
        private final PartialEntityQuery<T> query;
        private final boolean findChildren;
        private final EntityDescriptor entityToMatch;

        PartialMembershipQuery(PartialEntityQuery<T> query, boolean findChildren, EntityDescriptor entityToMatch) {
            this.query = query;
            this.findChildren = findChildren;
            this.entityToMatch = entityToMatch;
        }

        /**
         * Returns a finished query for all results (max -1, start 0), unlike Crowd, where withName
         * gives a partial query that still needs returningAtMost.
         */
        public MembershipQuery<T> withName(String name) {
            return new MembershipQuery<>(-1, 0, findChildren, query.entity, query.returnType, entityToMatch, query.restriction, name);
        }
    }
}
