// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.jira.plugin.webfragment.conditions;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.webresource.condition.SimpleUrlReadingCondition;

import java.util.Map;

/** True when the system property named by the "property" param is "true"; a missing param is accepted. */
public class UrlReadingBooleanSystemPropertyCondition extends SimpleUrlReadingCondition {
    private String property;

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
        property = params == null ? null : params.get("property");
    }

    @Override
    protected boolean isConditionTrue() {
        return property != null && Boolean.getBoolean(property);
    }

    @Override
    protected String queryKey() {
        return property;
    }
}
