// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.mail.jobs;

import com.atlassian.confluence.mail.reports.ChangeDigestReport;

import java.util.function.BiConsumer;

/** The host's digest sender: each queued digest mail goes to the host's mail queue (outbox). */
public class DefaultDailyReportManager implements DailyReportManager {
    private final BiConsumer<String, ChangeDigestReport> mailQueue;

    public DefaultDailyReportManager(BiConsumer<String, ChangeDigestReport> mailQueue) {
        this.mailQueue = mailQueue;
    }

    @Override
    public void generateDailyReports() {
    }

    private void queueDailyReportEmail(String subject, ChangeDigestReport report) {
        mailQueue.accept(subject, report);
    }
}
