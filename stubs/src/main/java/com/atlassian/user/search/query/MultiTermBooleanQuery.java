// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.user.search.query;

import java.util.List;

/** All (AND) or any (OR) of several term queries. */
public class MultiTermBooleanQuery<T> implements Query<T> {
    private final List<TermQuery<T>> terms;
    private final boolean and;

    public MultiTermBooleanQuery(List<TermQuery<T>> terms, boolean and) {
        this.terms = List.copyOf(terms);
        this.and = and;
    }

    public List<TermQuery<T>> getTerms() {
        return terms;
    }

    public boolean isAND() {
        return and;
    }
}
