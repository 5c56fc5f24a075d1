// Stand-in for the host's API (Bitbucket): only the members the plug-ins call.
package com.atlassian.bitbucket.i18n;

public interface I18nService {
    /** The message for the key, or the key itself when none exists. */
    String getMessagePattern(String key);
}
