package de.landevex.apps.jira.sw.tools.storypoints.customfield;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.converters.SelectConverter;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.util.velocity.NumberTool;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.landevex.apps.jira.sw.tools.storypoints.conditions.ConditionEvaluatorImpl;
import de.landevex.apps.jira.sw.tools.storypoints.data.DAO;

import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of CustomFieldType
 * <p>
 * Select custom field whose value is always the first option of its configuration
 */
@Scanned
public class StoryPointCFType extends SelectCFType {

	@ComponentImport
	private final SelectConverter selectConverter;
	@ComponentImport
	private final OptionsManager optionsManager;
	@ComponentImport
	private final CustomFieldManager customFieldManager;
	
	private static final Logger log = LoggerFactory.getLogger(StoryPointCFType.class);
	
	@Inject
	public StoryPointCFType(@ComponentImport CustomFieldValuePersister customFieldValuePersister,
							@ComponentImport GenericConfigManager genericConfigManager,
							@ComponentImport JiraBaseUrls jiraBaseUrls,
							@ComponentImport SelectConverter selectConverter,
							@ComponentImport OptionsManager optionsManager,
							@ComponentImport CustomFieldManager customFieldManager) {
		
		// SelectCFType receives the same OptionsManager that this class keeps for its own option
		// lookups.
		super(customFieldValuePersister, optionsManager, genericConfigManager, jiraBaseUrls);
						
		this.selectConverter = selectConverter;
		this.optionsManager = optionsManager; 			//access select element options
		this.customFieldManager = customFieldManager;	//access to get hold of the Custom Field Manager
		
	}
	
	/**
	 * Singular value of the selectable custom field
	 * CustomField selectList - used to return the only value of the dropdown
	 *
	 * @param containerCustomField Field to get the value from
	 * @param underlyingIssue Issue the value is requested for
	 *
	 * @return the first option of the field's only configuration
	 */
	@Nullable 
	@Override
	public Option getValueFromIssue(final CustomField containerCustomField, final Issue underlyingIssue)
	{	
		// Requires at least one configuration scheme and one option in its only config. The
		// issue's stored value is not read, so every issue returns that first option.
		Options options = ComponentAccessor.getOptionsManager().getOptions(containerCustomField.getConfigurationSchemes().listIterator().next().getOneAndOnlyConfig());				
		return options.get(0);
	}
	
	/**  
	 * Velocity parameters for rendering the field
	 *
	 * @param issue Issue being rendered, may be null
	 * @param field Field being rendered
	 * @param fieldLayoutItem Layout item of the field
	 *
	 * @return Map<String, Object> with prefilled parameters to use in velocity
	 */
	// defines to use numberTool within velocity, plus options, license and referenced field when an issue is given
	@Override 
	public Map<String, Object> getVelocityParameters(final Issue issue, final CustomField field, final FieldLayoutItem fieldLayoutItem)
	{
		// Builds on the parent's parameters, so the entries SelectCFType provides stay available
		// to the template.
		Map<String, Object> map = super.getVelocityParameters(issue, field, fieldLayoutItem);
		
		// Formatting follows the user's locale. In a German locale, 0.5 formats as "0,5", so
		// convertDecimalSeparator below becomes true.
		NumberTool numberTool = new NumberTool(getI18nBean().getLocale());
		map.put("numberTool", numberTool);
		
		// With a null issue the template gets only numberTool, without options, license flag or
		// field reference.
		if (issue == null) return map;
				
		// Uses the same first-scheme, single-config lookup as getValueFromIssue, so a
		// configuration scheme must exist.
		Options options = optionsManager.getOptions(field.getConfigurationSchemes().listIterator().next().getOneAndOnlyConfig());	

		map.put("myOptions", options);		
		
		//License details that allow rendering in both config and view mode
		map.put("activeLicense", ConditionEvaluatorImpl.isLicenseValid());
		
		//if the locale does not format 0.5 as "0.5", the decimal separator needs converting
		map.put("convertDecimalSeparator", !("0.5".equals(numberTool.format(0.5))));
		
		// referenced custom field from the stored configuration, provided to the frontend
		String theRef = DAO.getCustomFieldReference();
		
		// Empty means no reference is stored; DAO.getCustomFieldReference maps null to empty.
		if (!("".equals(theRef)))
		{		
			CustomField theCF = customFieldManager.getCustomFieldObject(theRef);	
				
			// An unknown id only logs a warning, and the template then has no customFieldReference
			// entry.
			if (theCF!=null) 
				map.put("customFieldReference", theCF);
			else
				log.warn("ERROR CF not found " + theRef);		
		}
		
		return map;
	}

}
