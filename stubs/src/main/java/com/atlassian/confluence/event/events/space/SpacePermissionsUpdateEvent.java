// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.event.events.space;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.spaces.Space;

/** The permissions of a space changed. */
public class SpacePermissionsUpdateEvent extends ConfluenceEvent {
    private final Space space;

    public SpacePermissionsUpdateEvent(Object source, Space space) {
        super(source);
        this.space = space;
    }

    public Space getSpace() {
        return space;
    }
}
