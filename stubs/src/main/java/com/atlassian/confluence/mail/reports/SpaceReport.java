// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.mail.reports;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.List;

/** What changed in one space. */
public class SpaceReport {
    private final Space space;
    private final List<ContentEntityObject> contents = new ArrayList<>();

    public SpaceReport(Space space) {
        this.space = space;
    }

    public Space getSpace() {
        return space;
    }

    public List<ContentEntityObject> getContents() {
        return contents;
    }
}
