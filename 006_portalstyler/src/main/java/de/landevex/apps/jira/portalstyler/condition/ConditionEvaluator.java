/*
 * Contract for answering yes or no to one given ConditionType.
 */
package de.landevex.apps.jira.portalstyler.condition;

public interface ConditionEvaluator
{
    boolean evaluate(ConditionType type);
}
