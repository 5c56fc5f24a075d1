// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.List;

/** The custom fields of the host (from the seed). */
public interface CustomFieldManager {
    List<CustomField> getCustomFieldObjects();

    CustomField getCustomFieldObject(String id);

    CustomField getCustomFieldObject(Long id);
}
