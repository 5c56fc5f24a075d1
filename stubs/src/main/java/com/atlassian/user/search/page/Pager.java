// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.user.search.page;

import java.util.List;

/** Pages of search results; iterating walks all of them. */
public interface Pager<T> extends Iterable<T> {
    /** The results of the current page (the stand-in has one page: all results). */
    List<T> getCurrentPage();

    boolean isEmpty();
}
