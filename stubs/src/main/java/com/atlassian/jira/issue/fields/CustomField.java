// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;

import java.util.List;

/** A custom field: id "customfield_NNNNN", name, type, configuration schemes. */
public interface CustomField {
    String getId();

    Long getIdAsLong();

    String getName();

    CustomFieldType getCustomFieldType();

    List<FieldConfigScheme> getConfigurationSchemes();

    Object getValue(Issue issue);
}
