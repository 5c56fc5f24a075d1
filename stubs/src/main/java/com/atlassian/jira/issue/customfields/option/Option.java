// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.jira.issue.customfields.option;

/** One option of a select field. */
public interface Option {
    Long getOptionId();

    Long getSequence();

    String getValue();

    Boolean getDisabled();
}
