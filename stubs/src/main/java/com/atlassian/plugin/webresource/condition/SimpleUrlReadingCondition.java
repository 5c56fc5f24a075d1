// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.plugin.webresource.condition;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.webresource.api.QueryParams;
import com.atlassian.webresource.api.url.UrlBuilder;
import com.atlassian.webresource.spi.condition.UrlReadingCondition;

import java.util.Map;

/** Puts queryKey()=true into the URL when isConditionTrue(), and reads it back from there. */
public abstract class SimpleUrlReadingCondition implements UrlReadingCondition {

    public void init(Map<String, String> params) throws PluginParseException {
    }

    public void addToUrl(UrlBuilder urlBuilder) {
        if (isConditionTrue()) {
            urlBuilder.addToQueryString(queryKey(), String.valueOf(true));
        }
    }

    public boolean shouldDisplay(QueryParams params) {
        return Boolean.parseBoolean(params.get(queryKey()));
    }

    protected abstract boolean isConditionTrue();

    protected abstract String queryKey();
}
