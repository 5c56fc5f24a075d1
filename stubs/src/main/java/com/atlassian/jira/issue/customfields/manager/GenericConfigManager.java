// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.jira.issue.customfields.manager;

/** Stores config objects by data type and key. */
public interface GenericConfigManager {
    Object retrieve(String dataType, String key);

    void update(String dataType, String key, Object object);
}
