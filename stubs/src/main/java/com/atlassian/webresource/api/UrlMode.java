// Stand-in for the host's API (web resources): only the members the plug-ins call.
package com.atlassian.webresource.api;

/** How resource URLs are written: with the base URL (ABSOLUTE) or from the context path (RELATIVE). */
public enum UrlMode {
    ABSOLUTE, RELATIVE, AUTO
}
