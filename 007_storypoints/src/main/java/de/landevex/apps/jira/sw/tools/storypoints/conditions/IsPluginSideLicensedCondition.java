/*
 * Web and URL-reading condition backed by the SIDELICENSED state. shouldDisplay ignores its
 * context and returns isConditionTrue, so page fragments and resource URLs go by the single
 * evaluator answer.
 */
package de.landevex.apps.jira.sw.tools.storypoints.conditions;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.webresource.condition.SimpleUrlReadingCondition;

import java.util.Map;

/**
 * Condition that is true when the ConditionEvaluator reports a side license
 *
 */
public class IsPluginSideLicensedCondition extends SimpleUrlReadingCondition implements Condition {

	@ComponentImport
	private final ConditionEvaluator conditionEvaluator;

	public IsPluginSideLicensedCondition(ConditionEvaluator conditionEvaluator) {
		this.conditionEvaluator = conditionEvaluator;
	}

	@Override
	protected boolean isConditionTrue() {
		return conditionEvaluator.evaluate(ConditionType.SIDELICENSED);
	}

	@Override
	protected String queryKey() {
		// Shares the key with the other license conditions, so they are not told apart by
		// parameter name.
		return "storypoints-confirm";
	}

	@Override
	public boolean shouldDisplay(Map<String, Object> context) {
		return isConditionTrue();
	}

}
