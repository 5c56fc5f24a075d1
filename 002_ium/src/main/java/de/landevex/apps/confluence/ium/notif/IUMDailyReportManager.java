/*
 * Sends daily change-digest emails. For a chosen day offset it fetches every pending report from
 * IUMChangeDigestNotificationBean while permission checks are suspended, picks each recipient's
 * locale for the subject line, and queues each email. Queuing calls a non-public method of
 * Confluence's DefaultDailyReportManager by reflection. Failures are logged, not thrown.
 */
package de.landevex.apps.confluence.ium.notif;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.mail.jobs.DailyReportManager;
import com.atlassian.confluence.mail.jobs.DefaultDailyReportManager;
import com.atlassian.confluence.mail.reports.ChangeDigestReport;
import com.atlassian.confluence.mail.reports.SpaceReport;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.component.ComponentLocator;

import jakarta.inject.Inject;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class IUMDailyReportManager {
    private static final Logger LOG = LoggerFactory.getLogger( IUMDailyReportManager.class);
    @ComponentImport
    private final DailyReportManager dailyReportManager;
    @ComponentImport
    private final PermissionManager permissionManager;
    @ComponentImport
    private final LocaleManager localeManager;
    @ComponentImport
    private final I18NBeanFactory i18NBeanFactory;
    /**
     * Supplies the list of change reports; it is injected through the constructor with the
     * Confluence components.
     */
    private IUMChangeDigestNotificationBean iumChangeDigestNotificationBean;


    @Inject
    public IUMDailyReportManager(DailyReportManager dailyReportManager,
                                 PermissionManager permissionManager,
                                 LocaleManager localeManager,
                                 I18NBeanFactory i18NBeanFactory,
                                 IUMChangeDigestNotificationBean iumChangeDigestNotificationBean)
    {
        this.dailyReportManager = dailyReportManager;
        this.permissionManager = permissionManager;
        this.localeManager = localeManager;
        this.i18NBeanFactory = i18NBeanFactory;
        this.iumChangeDigestNotificationBean = iumChangeDigestNotificationBean;
    }

    /**
     * dailyEventFrom is a day offset from now; for example -1 gives the same time of day
     * yesterday, and that moment is passed on as the report date.
     */
    public void generateDailyReportsExemption( int dailyEventFrom) {
        Date date = DateUtils.addDays(new Date(), dailyEventFrom);
        try
        {
            // Runs inside a permission exemption, so collecting every user's reports is not
            // blocked by the current caller's permissions.
            permissionManager.withExemption(() -> {
                List<ChangeDigestReport> reports  = iumChangeDigestNotificationBean.getAllChangeReports(date);
                if ( reports.size() > 0 ) {
                    for ( ChangeDigestReport report : reports) {
                        // Builds only debug output; any exception while reading space names is
                        // swallowed so that a bad report still gets its email queued.
                        try {
                            if ( LOG.isDebugEnabled()) {
                                String spaces = (String) report.getSpaceReports().stream().map(cdr -> (((SpaceReport)cdr).getSpace().getName())).collect(Collectors.joining(","));
                                LOG.debug("DailyReports spaces={} user={}", spaces, report.getUser().getName());
                            }
                        } catch ( Exception e) {
                            ;
                        }
                        // The subject is resolved per recipient, so each user gets the
                        // daily.report.title text in their own locale.
                        Locale locale = localeManager.getLocale(report.getUser());
                        I18NBean userI18NBean = i18NBeanFactory.getI18NBean(locale);
                        String subject = userI18NBean.getUntransformedRawText("daily.report.title");
                        queueDailyReportEmail(subject, report);
                        if (LOG.isInfoEnabled()) {
                            LOG.info("DailyReports user={} subject={} locale={}", report.getUser().getName(), subject, locale.getDisplayName());
                        }
                    }
                } else {
                    LOG.info("Nobody awaiting notifications");

                }

            });
        } catch ( Exception e) {
            LOG.error( "Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Queues one email for the given subject and report. Any failure, such as the method not being
     * found or the call throwing, is logged and swallowed, so the loop moves on to the next
     * report.
     */
    public void queueDailyReportEmail(String subject, ChangeDigestReport report) {
        try {
            // The component is fetched at call time through the component locator instead of being
            // injected.
            DefaultDailyReportManager defaultDailyReportManager = ComponentLocator.getComponent(DefaultDailyReportManager.class);
            Class<?> clazz = defaultDailyReportManager.getClass();
            // getDeclaredMethod searches only the methods declared on the located object's runtime
            // class, matched by name and the exact parameter types String and ChangeDigestReport.
            Method privateMethod = clazz.getDeclaredMethod(
                    "queueDailyReportEmail",
                    String.class, ChangeDigestReport.class
            );
            // The method is not public, so access checks must be turned off before invoke; without
            // this, invoke throws IllegalAccessException.
            privateMethod.setAccessible(true);
            privateMethod.invoke(defaultDailyReportManager, subject, report);
        } catch ( Exception ex) {
            LOG.error( "Exception " + ex.getMessage(), ex);
        }
    }
}
