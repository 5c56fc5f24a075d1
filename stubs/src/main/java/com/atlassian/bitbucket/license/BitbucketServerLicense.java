// Stand-in for the host's API (Bitbucket): only the members the plug-ins call.
package com.atlassian.bitbucket.license;

public interface BitbucketServerLicense {
    String getServerId();

    boolean isUnlimitedNumberOfUsers();

    int getMaximumNumberOfUsers();
}
