// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.mail.reports;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.List;

/** The daily digest of one user: the changed spaces they may see. */
public class ChangeDigestReport {
    private final ConfluenceUser user;
    private final List<SpaceReport> spaceReports;

    public ChangeDigestReport(ConfluenceUser user, List<SpaceReport> spaceReports) {
        this.user = user;
        this.spaceReports = spaceReports;
    }

    public ConfluenceUser getUser() {
        return user;
    }

    @SuppressWarnings("rawtypes")
    public List getSpaceReports() {
        return spaceReports;
    }
}
