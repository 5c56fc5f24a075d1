// Stand-in for the host's API (Crowd): only the members the plug-ins call.
package com.atlassian.crowd.search.query.entity.restriction;

public enum MatchMode {
    EXACTLY_MATCHES,
    STARTS_WITH,
    CONTAINS,
    GREATER_THAN,
    LESS_THAN,
    NULL
}
