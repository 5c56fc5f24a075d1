// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;

/** An issue on the host's issue page. */
public interface Issue {
    Long getId();

    String getKey();

    String getSummary();

    Object getCustomFieldValue(CustomField customField);
}
