// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.util.i18n;

public interface I18NBean {
    /** The text of the key, or the key itself when no bundle holds it. */
    String getText(String key);
}
