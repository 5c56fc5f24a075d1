// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.jira.issue.fields.config;

public interface FieldConfigScheme {
    Long getId();

    String getName();

    FieldConfig getOneAndOnlyConfig();
}
