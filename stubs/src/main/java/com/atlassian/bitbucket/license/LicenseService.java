// Stand-in for the host's API (Bitbucket): only the members the plug-ins call.
package com.atlassian.bitbucket.license;

public interface LicenseService {
    /** The host licence. */
    BitbucketServerLicense get();

    /** Number of users that currently take a licence seat. */
    int getLicensedUsersCount();
}
