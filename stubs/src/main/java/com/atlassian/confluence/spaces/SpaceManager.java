// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.spaces;

/** The host's spaces. */
public interface SpaceManager {
    /** The space with that key, or null. */
    Space getSpace(String spaceKey);
}
