// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.core;

/** Base of the host's persistent objects. */
public abstract class ConfluenceEntityObject {
}
