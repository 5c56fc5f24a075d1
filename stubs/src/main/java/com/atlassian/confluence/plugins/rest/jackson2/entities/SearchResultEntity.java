// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.plugins.rest.jackson2.entities;

/** One hit of a host REST search (user, group or content). */
public interface SearchResultEntity {
}
