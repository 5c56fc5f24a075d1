package de.landevex.apps.jira.sw.tools.storypoints.conditions;

/**
 *
 * Conditions to evaluate based on the parameter for the plugin
 *
 */
public interface ConditionEvaluator{

	//evaluates the conditions
	public boolean evaluate(ConditionType condition);
}
