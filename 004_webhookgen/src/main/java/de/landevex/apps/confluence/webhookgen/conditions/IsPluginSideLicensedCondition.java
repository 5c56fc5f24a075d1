/*
 * Web condition that is true only when the cached side license verifies against this server's ID,
 * regardless of any regular license; shouldDisplay ignores the context and returns the same
 * answer.
 */
package de.landevex.apps.confluence.webhookgen.conditions;

import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.webresource.condition.SimpleUrlReadingCondition;

import java.util.Map;

public class IsPluginSideLicensedCondition extends SimpleUrlReadingCondition implements Condition {

    private final ConditionEvaluatorWebHook conditionEvaluator;

    public IsPluginSideLicensedCondition(final ConditionEvaluatorWebHook conditionEvaluator)
    {
        this.conditionEvaluator = conditionEvaluator;
    }
    @Override
    protected boolean isConditionTrue()
    {
        return conditionEvaluator.evaluate(ConditionType.SIDELICENSED);
    }
    @Override
    protected String queryKey() {
        return "webhook-confirm";
    }
    @Override
    public boolean shouldDisplay(final Map<String, Object> context)
    {
        return isConditionTrue();
    }
}
