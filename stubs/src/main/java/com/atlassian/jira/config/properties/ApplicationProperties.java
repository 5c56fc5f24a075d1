// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.jira.config.properties;

import java.util.Locale;

/** Jira's application properties; "jira.sid.key" is the server id from the seed's host licence. */
public interface ApplicationProperties {
    String getString(String key);

    Locale getDefaultLocale();
}
