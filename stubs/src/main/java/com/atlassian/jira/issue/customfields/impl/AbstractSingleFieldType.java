// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.util.I18nHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.host.HostContext;

/** Base of single-value field types: the value is the first stored one, as the type reads it. */
public abstract class AbstractSingleFieldType<T> implements CustomFieldType<T, T> {
    protected final CustomFieldValuePersister customFieldValuePersister;
    protected final GenericConfigManager genericConfigManager;

    protected AbstractSingleFieldType(CustomFieldValuePersister customFieldValuePersister, GenericConfigManager genericConfigManager) {
        this.customFieldValuePersister = customFieldValuePersister;
        this.genericConfigManager = genericConfigManager;
    }

    public T getValueFromIssue(CustomField field, Issue issue) {
        if (issue == null || issue.getId() == null) {
            return null;
        }
        List<Object> values = customFieldValuePersister.getValues(field, issue.getId());
        return values == null || values.isEmpty() ? null : getObjectFromDbValue(values.get(0));
    }

    protected abstract T getObjectFromDbValue(Object databaseValue);

    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        return new HashMap<>();
    }

    /** I18n of the signed-in user. */
    protected I18nHelper getI18nBean() {
        return ComponentAccessor.getI18nHelperFactory().getInstance(ComponentAccessor.getUserManager().getUserByName(HostContext.currentUserName()));
    }
}
