/*
 * Web and URL-reading condition backed by the WRONGSIDELICENSE state. Like its sibling conditions,
 * shouldDisplay ignores the context and returns the evaluator's result for that one state.
 */
package de.landevex.apps.jira.sw.tools.storypoints.conditions;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.webresource.condition.SimpleUrlReadingCondition;

import java.util.Map;

/**
 * Condition that is true when the ConditionEvaluator reports a wrong side license
 *
 */
public class IsPluginSideLicensedWrong extends SimpleUrlReadingCondition implements Condition {

	@ComponentImport
	private final ConditionEvaluator conditionEvaluator;

	public IsPluginSideLicensedWrong(ConditionEvaluator conditionEvaluator) {
		this.conditionEvaluator = conditionEvaluator;
	}

	@Override
	protected boolean isConditionTrue() {
		return conditionEvaluator.evaluate(ConditionType.WRONGSIDELICENSE);
	}

	@Override
	protected String queryKey() {
		// Identical to the other license conditions' key; only the evaluated state differs between
		// the three classes.
		return "storypoints-confirm";
	}

	@Override
	public boolean shouldDisplay(Map<String, Object> context) {
		return isConditionTrue();
	}

}
