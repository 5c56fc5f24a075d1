// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.search.v2;

import java.util.Iterator;
import java.util.List;

/** Hits of one index search. */
public class SearchResults implements Iterable<SearchResult> {
    private final List<SearchResult> results;
    private final int unfilteredResultsCount;

    public SearchResults(List<SearchResult> results, int unfilteredResultsCount) {
        this.results = results;
        this.unfilteredResultsCount = unfilteredResultsCount;
    }

    public int size() {
        return results.size();
    }

    public int getUnfilteredResultsCount() {
        return unfilteredResultsCount;
    }

    @Override
    public Iterator<SearchResult> iterator() {
        return results.iterator();
    }
}
