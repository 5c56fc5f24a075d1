/*
 * Web condition that is true whenever a side license text is stored at all, as decided by the
 * evaluator's WRONGSIDELICENSE case, without checking that the text verifies; shouldDisplay
 * ignores the render context.
 */
package de.landevex.apps.confluence.webhookgen.conditions;

import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.webresource.condition.SimpleUrlReadingCondition;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IsPluginSideLicensedWrong extends SimpleUrlReadingCondition implements Condition {
    private static final Logger log = LoggerFactory.getLogger(IsPluginSideLicensedWrong.class);
    private final ConditionEvaluatorWebHook conditionEvaluator;

    public IsPluginSideLicensedWrong(final ConditionEvaluatorWebHook conditionEvaluator)
    {
        this.conditionEvaluator = conditionEvaluator;
    }

    @Override
    protected boolean isConditionTrue()
    {
        return conditionEvaluator.evaluate(ConditionType.WRONGSIDELICENSE);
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
