// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.util.i18n;

public interface I18NBeanFactory {
    I18NBean getI18NBean();

    I18NBean getI18NBean(java.util.Locale locale);
}
