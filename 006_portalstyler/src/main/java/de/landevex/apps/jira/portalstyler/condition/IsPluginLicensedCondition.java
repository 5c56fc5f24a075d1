/*
 * Web fragment condition that shows its item only while the plugin is licensed, through UPM or a
 * valid side license, by asking ConditionEvaluator for LICENSED.
 */
package de.landevex.apps.jira.portalstyler.condition;

import com.atlassian.jira.plugin.webfragment.conditions.UrlReadingBooleanSystemPropertyCondition;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import javax.inject.Inject;

public class IsPluginLicensedCondition extends UrlReadingBooleanSystemPropertyCondition implements Condition {
    private final ConditionEvaluator conditionEvaluator;

    @Inject
    public IsPluginLicensedCondition(ConditionEvaluator conditionEvaluator) {
        this.conditionEvaluator = conditionEvaluator;
    }

    @Override
    protected boolean isConditionTrue() {
        return conditionEvaluator.evaluate(ConditionType.LICENSED);
    }

    @Override
    protected String queryKey() {
        return "PortalStyler-confirm";
    }

    /**
     * Ignores the render context and checks the license again on every call.
     */
    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        return isConditionTrue();
    }



}
