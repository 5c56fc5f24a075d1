// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;

import java.util.Map;

/** A custom field type as the host renders it on the issue page. */
public interface CustomFieldType<T, S> {
    T getValueFromIssue(CustomField field, Issue issue);

    Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem);
}
