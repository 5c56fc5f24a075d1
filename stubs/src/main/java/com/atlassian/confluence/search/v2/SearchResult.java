// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.search.v2;

/** One hit of the host's index: its type and stored fields. */
public interface SearchResult {
    String getType();

    String getField(String name);
}
