/*
 * The three license checks ConditionEvaluator can answer, one per web condition.
 */
package de.landevex.apps.jira.portalstyler.condition;

public enum ConditionType
{
    LICENSED,
    SIDELICENSED,
    WRONGSIDELICENSE
}
