/*
 * Lists the three license states that ConditionEvaluator.evaluate can be asked about.
 */
package de.landevex.apps.jira.sw.tools.storypoints.conditions;

/**
 *
 * Enum of conditions
 *
 */
public enum ConditionType {

	LICENSED,
	SIDELICENSED,
	WRONGSIDELICENSE
}
