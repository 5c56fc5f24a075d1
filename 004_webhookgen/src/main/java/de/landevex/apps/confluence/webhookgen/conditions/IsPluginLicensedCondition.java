/*
 * Web condition that shows its item only when the shared evaluator reports a valid license, either
 * a regular one or a verified side license; the render context is ignored.
 */
package de.landevex.apps.confluence.webhookgen.conditions;

import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.webresource.condition.SimpleUrlReadingCondition;

import java.util.Map;

public class IsPluginLicensedCondition extends SimpleUrlReadingCondition implements Condition {

    private final ConditionEvaluatorWebHook conditionEvaluator;

    public IsPluginLicensedCondition(final ConditionEvaluatorWebHook conditionEvaluator)
    {
        this.conditionEvaluator = conditionEvaluator;
    }
    @Override
    protected boolean isConditionTrue()
    {
        return conditionEvaluator.evaluate(ConditionType.LICENSED);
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
