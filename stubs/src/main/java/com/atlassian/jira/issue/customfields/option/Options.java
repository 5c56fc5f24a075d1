// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.jira.issue.customfields.option;

import java.util.List;

/** The options of one field configuration, in sequence order. */
public interface Options extends List<Option> {
    Option getOptionById(Long optionId);
}
