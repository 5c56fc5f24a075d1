// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.jira.issue.customfields.converters;

import com.atlassian.jira.issue.customfields.option.Option;

public interface SelectConverter {
    String getString(Option value);

    Option getObject(String value);
}
