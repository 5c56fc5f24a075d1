// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.languages;

import com.atlassian.user.User;

import java.util.Locale;

public interface LocaleManager {
    /** The user's locale, or the host default for null. */
    Locale getLocale(User user);
}
