/*
 * Web and URL-reading condition backed by the LICENSED state. shouldDisplay ignores its context
 * map and defers to isConditionTrue, so page elements and web resources get the same answer from
 * the injected ConditionEvaluator.
 */
package de.landevex.apps.jira.sw.tools.storypoints.conditions;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.webresource.condition.SimpleUrlReadingCondition;

import java.util.Map;

/**
 * Condition that is true when the ConditionEvaluator reports the plugin as licensed
 *
 */
public class IsPluginLicensedCondition extends SimpleUrlReadingCondition implements Condition {

	@ComponentImport
	private final ConditionEvaluator conditionEvaluator;

	public IsPluginLicensedCondition(ConditionEvaluator conditionEvaluator) {
		this.conditionEvaluator = conditionEvaluator;
	}

	@Override
	protected boolean isConditionTrue() {
		return conditionEvaluator.evaluate(ConditionType.LICENSED);
	}

	@Override
	protected String queryKey() {
		// Same key as the two side-license conditions, so all three add the same parameter name to
		// web resource URLs.
		return "storypoints-confirm";
	}

	@Override
	public boolean shouldDisplay(Map<String, Object> context) {
		return isConditionTrue();
	}

}
