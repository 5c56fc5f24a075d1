// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.jira.issue.customfields.converters;

public interface DoubleConverter {
    String getString(Double value);

    Double getDouble(String value);
}
