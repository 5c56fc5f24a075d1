/*
 * Registers a plain number custom field type that adds no behaviour of its own. Storing,
 * converting and rendering values all come from NumberCFType. The injected constructor only
 * forwards the value persister, double converter and generic config manager to it.
 */
package de.landevex.apps.jira.sw.tools.storypoints.customfield;

import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

/**
 * Implementation of CustomFieldType
 * <p>
 * Plain number custom field
 */
@Scanned
public class StoryPointCFTypeOld extends NumberCFType {

    @Inject
    public StoryPointCFTypeOld(@ComponentImport final CustomFieldValuePersister customFieldValuePersister,
                                                @ComponentImport final DoubleConverter doubleConverter,
                                                @ComponentImport GenericConfigManager genericConfigManager) {


        super(customFieldValuePersister, doubleConverter, genericConfigManager);
    }
}
