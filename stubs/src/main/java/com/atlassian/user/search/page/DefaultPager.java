// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.user.search.page;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A pager over a list. */
public class DefaultPager<T> implements Pager<T> {
    private final List<T> items;

    public DefaultPager(List<T> items) {
        this.items = new ArrayList<>(items);
    }

    @Override
    public List<T> getCurrentPage() {
        return items;
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}
