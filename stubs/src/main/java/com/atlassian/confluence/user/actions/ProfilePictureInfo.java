// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.user.actions;

/** Where a user's profile picture is downloaded from (relative to the base URL). */
public class ProfilePictureInfo {
    public static final String DEFAULT_PATH = "/images/icons/profilepics/default.svg";

    private final String downloadPath;

    public ProfilePictureInfo(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public boolean isDefault() {
        return DEFAULT_PATH.equals(downloadPath);
    }
}
