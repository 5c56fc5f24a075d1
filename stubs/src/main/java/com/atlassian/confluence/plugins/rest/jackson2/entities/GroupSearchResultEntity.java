// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.plugins.rest.jackson2.entities;

/** A group hit of the host's REST search. */
public class GroupSearchResultEntity implements SearchResultEntity {
    private final String name;

    public GroupSearchResultEntity(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return "group";
    }
}
