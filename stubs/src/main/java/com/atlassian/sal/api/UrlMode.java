// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.sal.api;

public enum UrlMode {
    ABSOLUTE,
    RELATIVE,
    CANONICAL,
    RELATIVE_CANONICAL,
    AUTO
}
