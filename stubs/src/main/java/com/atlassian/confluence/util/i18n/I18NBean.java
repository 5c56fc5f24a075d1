// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.util.i18n;

public interface I18NBean {
    /** The text of the key, or the key itself when no bundle holds it. */
    String getText(String key);

    /** The text of the key without any transformation (e.g. of quotes), or the key itself. */
    default String getUntransformedRawText(String key) {
        return getText(key);
    }
}
