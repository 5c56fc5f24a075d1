// Stand-in for the host's API (Crowd): only the members the plug-ins call.
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

/** property MATCHMODE value. */
public class TermRestriction<T> implements SearchRestriction {
    /**
     * Compares by identity in this stub, unlike Crowd, which compares property, match mode and
     * value.
     */
    private final Property<T> property;
    private final MatchMode matchMode;
    private final T value;

    public TermRestriction(Property<T> property, MatchMode matchMode, T value) {
        this.property = property;
        this.matchMode = matchMode;
        this.value = value;
    }

    public TermRestriction(Property<T> property, T value) {
        this(property, MatchMode.EXACTLY_MATCHES, value);
    }

    public Property<T> getProperty() {
        return property;
    }

    public MatchMode getMatchMode() {
        return matchMode;
    }

    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return property + " " + matchMode + " " + value;
    }
}
