// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.user.search.page;

import java.util.ArrayList;
import java.util.List;

public final class PagerUtils {
    private PagerUtils() {
    }

    public static <T> List<T> toList(Pager<T> pager) {
        List<T> list = new ArrayList<>();
        if (pager != null) {
            pager.forEach(list::add);
        }
        return list;
    }
}
