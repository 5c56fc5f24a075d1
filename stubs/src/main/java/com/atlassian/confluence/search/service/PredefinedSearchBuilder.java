// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.search.service;

import com.atlassian.confluence.search.v2.ISearch;

/** Builds the host's ready-made index searches. */
public interface PredefinedSearchBuilder {
    ISearch buildUsersSearch(UserSearchQueryParameters params, int startIndex, int numberOfResults);
}
