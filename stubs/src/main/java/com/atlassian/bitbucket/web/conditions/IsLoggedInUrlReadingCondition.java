// Stand-in for the host's API (Bitbucket): only the members the plug-ins call.
package com.atlassian.bitbucket.web.conditions;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.webresource.api.QueryParams;
import com.atlassian.webresource.api.url.UrlBuilder;
import com.atlassian.webresource.spi.condition.UrlReadingCondition;

import java.util.Map;

/**
 * Web-resource condition for signed-in users: when the user is signed in and isConditionTrue()
 * holds, queryKey()=true goes into the resource URL, and the resource is shown when it is there.
 */
public abstract class IsLoggedInUrlReadingCondition implements UrlReadingCondition {
    private final AuthenticationContext authenticationContext;

    protected IsLoggedInUrlReadingCondition(AuthenticationContext authenticationContext) {
        this.authenticationContext = authenticationContext;
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
    }

    @Override
    public void addToUrl(UrlBuilder urlBuilder) {
        if (authenticationContext.isAuthenticated() && isConditionTrue()) {
            urlBuilder.addToQueryString(queryKey(), "true");
        }
    }

    @Override
    public boolean shouldDisplay(QueryParams params) {
        return Boolean.parseBoolean(params.get(queryKey()));
    }

    protected abstract boolean isConditionTrue();

    protected abstract String queryKey();
}
