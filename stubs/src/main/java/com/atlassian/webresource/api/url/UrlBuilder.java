// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.webresource.api.url;

/** Collects what a condition or transformer adds to a web-resource URL. */
public interface UrlBuilder {
    void addToQueryString(String key, String value);

    void addToHash(String name, Object value);
}
