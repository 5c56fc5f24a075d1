// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;

/** Single select: the stored value is an option id. */
public class SelectCFType extends AbstractSingleFieldType<Option> {
    protected final OptionsManager optionsManager;
    protected final JiraBaseUrls jiraBaseUrls;

    public SelectCFType(CustomFieldValuePersister customFieldValuePersister, OptionsManager optionsManager,
                        GenericConfigManager genericConfigManager, JiraBaseUrls jiraBaseUrls) {
        super(customFieldValuePersister, genericConfigManager);
        this.optionsManager = optionsManager;
        this.jiraBaseUrls = jiraBaseUrls;
    }

    @Override
    protected Option getObjectFromDbValue(Object databaseValue) {
        return databaseValue == null ? null : optionsManager.findByOptionId(Long.valueOf(databaseValue.toString()));
    }
}
