// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.search.v2;

/** Runs searches against the host's index. */
public interface SearchManager {
    SearchResults search(ISearch search) throws InvalidSearchException;
}
