// Stand-in for the host's API (Bitbucket): only the members the plug-ins call.
package com.atlassian.bitbucket.util;

import java.util.List;
import java.util.stream.Stream;

/** One slice of a result. getNextPageRequest() is null on the last page. */
public interface Page<T> {
    Iterable<T> getValues();

    PageRequest getNextPageRequest();

    boolean getIsLastPage();

    default Stream<T> stream() {
        return ((List<T>) getValues()).stream();
    }

    /** The page of {@code values} (all results) asked for by {@code request}. */
    static <T> Page<T> of(List<T> values, PageRequest request) {
        int start = Math.min(request.getStart(), values.size());
        int end = Math.min(values.size(), start + request.getLimit());
        List<T> slice = List.copyOf(values.subList(start, end));
        boolean last = end >= values.size();
        return new Page<T>() {
            @Override
            public Iterable<T> getValues() {
                return slice;
            }

            @Override
            public PageRequest getNextPageRequest() {
                return last ? null : new PageRequestImpl(end, request.getLimit());
            }

            @Override
            public boolean getIsLastPage() {
                return last;
            }
        };
    }
}
