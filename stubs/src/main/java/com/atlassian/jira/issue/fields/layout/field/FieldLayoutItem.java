// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.jira.issue.fields.layout.field;

public interface FieldLayoutItem {
    boolean isRequired();
}
