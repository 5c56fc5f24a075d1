// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.search.v2;

/** A search of the host's index, as built by the predefined search builder. */
public interface ISearch {
    int getStartOffset();

    int getLimit();
}
