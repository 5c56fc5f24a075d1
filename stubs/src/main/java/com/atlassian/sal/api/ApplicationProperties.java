// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.sal.api;

/** Host facts: base URL, name, platform id. */
public interface ApplicationProperties {
    String getBaseUrl();

    String getBaseUrl(UrlMode urlMode);

    String getDisplayName();

    String getPlatformId();

    String getVersion();
}
