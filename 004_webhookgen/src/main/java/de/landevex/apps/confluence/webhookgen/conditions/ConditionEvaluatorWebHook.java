package de.landevex.apps.confluence.webhookgen.conditions;

/**
 * Interface defining logic that decides whether web condition is true.
 */
public interface ConditionEvaluatorWebHook {

    /**
     * Evaluates a given condition.
     *
     * @param type Identifier of condition
     * @return whether passed condition is true or false
     */
    public boolean evaluate(ConditionType type );

}
