// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.jira.util;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Locale;

/** Texts of the host and the plug-in's i18n properties in one locale. */
public interface I18nHelper {
    String getText(String key);

    String getText(String key, Object... parameters);

    Locale getLocale();

    interface BeanFactory {
        I18nHelper getInstance(Locale locale);

        I18nHelper getInstance(ApplicationUser user);
    }
}
