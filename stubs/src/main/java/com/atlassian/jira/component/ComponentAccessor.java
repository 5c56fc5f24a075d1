// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.jira.component;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;

import standin.host.HostContext;

/** Static access to host components; answers from the stand-in host's component context. */
public final class ComponentAccessor {
    private ComponentAccessor() {
    }

    public static <T> T getComponent(Class<T> type) {
        return HostContext.getComponent(type);
    }

    public static <T> T getComponentOfType(Class<T> type) {
        return HostContext.getComponent(type);
    }

    /**
     * Uses the same lookup as getComponent here, while Jira resolves this call from OSGi services
     * rather than from its own component container.
     */
    public static <T> T getOSGiComponentInstanceOfType(Class<T> type) {
        return HostContext.getComponent(type);
    }

    public static ApplicationProperties getApplicationProperties() {
        return getComponent(ApplicationProperties.class);
    }

    public static UserManager getUserManager() {
        return getComponent(UserManager.class);
    }

    public static I18nHelper.BeanFactory getI18nHelperFactory() {
        return getComponent(I18nHelper.BeanFactory.class);
    }

    public static OptionsManager getOptionsManager() {
        return getComponent(OptionsManager.class);
    }

    public static PermissionManager getPermissionManager() {
        return getComponent(PermissionManager.class);
    }
}
