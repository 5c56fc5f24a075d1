// Stand-in for the host's API (Bitbucket): only the members the plug-ins call.
package com.atlassian.bitbucket.nav;

/** Builds host URLs (no member is called by the plug-ins). */
public interface NavBuilder {
}
