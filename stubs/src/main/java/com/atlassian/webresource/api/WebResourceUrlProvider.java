// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.webresource.api;

/** Builds web-resource URLs; the plug-ins only take it as a constructor argument. */
public interface WebResourceUrlProvider {
}
