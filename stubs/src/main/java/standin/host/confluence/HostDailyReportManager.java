// Stand-in host: the daily digest sender; each digest mail is written to the outbox.
package standin.host.confluence;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.mail.jobs.DefaultDailyReportManager;
import com.atlassian.confluence.mail.reports.SpaceReport;
import standin.host.services.Outbox;

import org.springframework.context.annotation.Bean;
import javax.inject.Named;

@Named
public class HostDailyReportManager {
    /** A plain DefaultDailyReportManager (callers reach its private queueDailyReportEmail by reflection on its own class). */
    @Bean
    public DefaultDailyReportManager defaultDailyReportManager(Outbox outbox) {
        return new DefaultDailyReportManager((subject, report) -> {
            StringBuilder body = new StringBuilder();
            for (Object o : report.getSpaceReports()) {
                SpaceReport space = (SpaceReport) o;
                body.append(space.getSpace().getName() == null ? space.getSpace().getKey() : space.getSpace().getName()).append(":\n");
                for (ContentEntityObject c : space.getContents()) {
                    body.append("  ").append(c.getTitle()).append('\n');
                }
            }
            outbox.write("mail", report.getUser().getName(), subject, body.toString());
        });
    }
}
