// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.mail.jobs;

/** Sends the daily change digests. */
public interface DailyReportManager {
    void generateDailyReports();
}
