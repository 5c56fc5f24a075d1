/*
 * The three licence questions that ConditionEvaluatorIUM.evaluate can answer.
 */
package de.landevex.apps.bitbucket.ium.conditions;

public enum ConditionType {
    LICENSED,
    SIDELICENSED,
    WRONGSIDELICENSE
}
