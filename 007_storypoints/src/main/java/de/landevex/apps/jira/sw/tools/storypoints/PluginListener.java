/*
 * Ties side-license state to this bean's Spring lifecycle. Once the bean is constructed and
 * injected, Spring calls afterPropertiesSet, which has ConditionEvaluatorImpl set the side
 * license. When the context shuts the bean down, destroy has it delete that license. The injected
 * license manager is kept in a static field.
 */
package de.landevex.apps.jira.sw.tools.storypoints;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;

import de.landevex.apps.jira.sw.tools.storypoints.conditions.ConditionEvaluatorImpl;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Catch plugin events and trigger processes
 *
 */
@Scanned
@ExportAsService({PluginListener.class})
@Named("pluginListener")
public class PluginListener implements InitializingBean, DisposableBean{
	
	@SuppressWarnings("unused")
	private static final Logger log = LoggerFactory.getLogger(PluginListener.class);

	@ComponentImport
	private static PluginLicenseManager pluginLicenseManager = null; 
	
	//injects license manager
	@Inject
	public PluginListener(PluginLicenseManager pluginLicenseManager) {
		// The target is a class-wide static field, so every instance shares the manager passed to
		// the most recently constructed instance.
		PluginListener.pluginLicenseManager = pluginLicenseManager;
	}
	
	
	@Override
	public void destroy() throws Exception {		
		ConditionEvaluatorImpl.deleteSideLicense();
	}


	@Override
	public void afterPropertiesSet() throws Exception {
		// Runs only after construction, so the injected license manager is already stored when
		// this runs.
		ConditionEvaluatorImpl.setSideLicense();
		
	}		
	
}
