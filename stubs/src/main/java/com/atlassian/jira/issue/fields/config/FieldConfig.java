// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.jira.issue.fields.config;

import com.atlassian.jira.issue.fields.CustomField;

public interface FieldConfig {
    Long getId();

    String getName();

    CustomField getCustomField();
}
