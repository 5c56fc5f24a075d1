/*
 * Yes/no licence check, selected by a ConditionType value.
 */
package de.landevex.apps.bitbucket.ium.conditions;

public interface ConditionEvaluatorIUM {

  boolean evaluate(ConditionType item);
}
