// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.user;

/** A user's notification preferences (the stand-in host keeps the product defaults: both on). */
public class UserPreferences {
    private final boolean watchingOwnContent;
    private final boolean showDifferencesInNotificationEmails;

    public UserPreferences(boolean watchingOwnContent, boolean showDifferencesInNotificationEmails) {
        this.watchingOwnContent = watchingOwnContent;
        this.showDifferencesInNotificationEmails = showDifferencesInNotificationEmails;
    }

    public boolean isWatchingOwnContent() {
        return watchingOwnContent;
    }

    public boolean isShowDifferencesInNotificationEmails() {
        return showDifferencesInNotificationEmails;
    }
}
