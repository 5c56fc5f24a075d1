// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.sal.api;

import java.nio.file.Path;
import java.util.Optional;

/** Host facts: base URL, name, platform id. */
public interface ApplicationProperties {
    String getBaseUrl();

    String getBaseUrl(UrlMode urlMode);

    String getDisplayName();

    String getPlatformId();

    String getVersion();

    /** The home shared by the nodes of a cluster; empty when the host has none. */
    default Optional<Path> getSharedHomeDirectory() {
        return Optional.empty();
    }
}
