// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.user.search;

import com.atlassian.user.search.page.Pager;

/** The entities a directory search found. */
public interface SearchResult<T> {
    Pager<T> pager();
}
