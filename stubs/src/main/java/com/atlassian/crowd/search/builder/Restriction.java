// Stand-in for the host's API (Crowd): only the members the plug-ins call.
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;

public final class Restriction {
    private Restriction() {
    }

    public static <T> PropertyRestriction<T> on(Property<T> property) {
        return new PropertyRestriction<>(property);
    }

    public static final class PropertyRestriction<T> {
        private final Property<T> property;

        PropertyRestriction(Property<T> property) {
            this.property = property;
        }

        public TermRestriction<T> exactlyMatching(T value) {
            return new TermRestriction<>(property, MatchMode.EXACTLY_MATCHES, value);
        }

        public TermRestriction<T> startingWith(T value) {
            return new TermRestriction<>(property, MatchMode.STARTS_WITH, value);
        }

        public TermRestriction<T> containing(T value) {
            return new TermRestriction<>(property, MatchMode.CONTAINS, value);
        }
    }
}
