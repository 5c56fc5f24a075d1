// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.jira.issue.customfields.persistence;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.Collection;
import java.util.List;

/** Stores the values of custom fields on issues. */
public interface CustomFieldValuePersister {
    List<Object> getValues(CustomField field, Long issueId);

    void updateValues(CustomField field, Long issueId, Collection<?> values);
}
