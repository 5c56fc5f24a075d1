// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.webresource.api;

import java.util.Collections;
import java.util.Map;

/** The query parameters of a web-resource URL. */
public interface QueryParams {
    String get(String key);

    static QueryParams of(Map<String, String> map) {
        Map<String, String> m = map == null ? Collections.emptyMap() : map;
        return m::get;
    }
}
