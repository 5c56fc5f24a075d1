// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;

/** Number field: the stored value is a Double. */
public class NumberCFType extends AbstractSingleFieldType<Double> {
    protected final DoubleConverter doubleConverter;

    public NumberCFType(CustomFieldValuePersister customFieldValuePersister, DoubleConverter doubleConverter,
                        GenericConfigManager genericConfigManager) {
        super(customFieldValuePersister, genericConfigManager);
        this.doubleConverter = doubleConverter;
    }

    @Override
    protected Double getObjectFromDbValue(Object databaseValue) {
        if (databaseValue == null) {
            return null;
        }
        // Also accepts other Number types and text here, while Jira's number type simply casts the
        // stored value to Double.
        return databaseValue instanceof Number ? ((Number) databaseValue).doubleValue() : doubleConverter.getDouble(databaseValue.toString());
    }
}
