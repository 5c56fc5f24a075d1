/*
 * Daily job with two independent parts. If a report manager has been injected and disabled groups
 * are configured, it generates the daily exemption reports, passing daily_event_from or -1, and
 * returns one result for them. It then reads the licence due date from the condition evaluator.
 * When fewer than 30 whole days remain or the date has passed, it raises a licence-expiry alert
 * through HelperTrialProcessing. The core services and the report manager must be injected before
 * a run that reaches those calls.
 */
package de.landevex.apps.confluence.ium.job;

import de.landevex.apps.confluence.ium.conditions.ConditionEvaluatorIUMImpl;
import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.model.AlertType;
import de.landevex.apps.confluence.ium.notif.IUMDailyReportManager;
import de.landevex.apps.confluence.ium.repository.IUMAlertRepository;
import de.landevex.apps.confluence.ium.repository.JobResultRepository;
import de.landevex.apps.confluence.ium.servlet.filter.HelperTrialProcessing;
import de.landevex.apps.confluence.ium.side.LicenseData;
import de.landevex.apps.confluence.ium.util.IUMHelperCacheService;
import de.landevex.apps.confluence.ium.util.IUMHelperService;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IUMDailyEventJob implements IJob
{
    private Logger LOG = LoggerFactory.getLogger(IUMDailyEventJob.class);
    private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static IUMDailyEventJob instance;

    private IUMHelperService helperService;
    private IUMHelperCacheService iumHelperCacheService;
    private JobResultRepository jobResultRepository;
    private IUMAlertRepository iumAlertRepository;
    private IUMDailyReportManager iumDailyReportManager;
    private HelperTrialProcessing helperTrialProcessing;


    private IUMDailyEventJob()
    {

    }

    public static IUMDailyEventJob getInstance()
    {
        if (instance == null) {
            instance = new IUMDailyEventJob();
        }

        return instance;
    }


    public void injectService(HelperTrialProcessing helperTrialProcessing, IUMHelperService helperService, IUMHelperCacheService iumHelperCacheService, JobResultRepository jobResultRepository)
    {
        this.helperService = helperService;
        this.iumHelperCacheService = iumHelperCacheService;
        this.jobResultRepository = jobResultRepository;
        this.helperTrialProcessing = helperTrialProcessing;
    }

    @Override
    public void injectService(IUMDailyReportManager iumDailyReportManager)
    {
        this.iumDailyReportManager = iumDailyReportManager;
    }

    public void injectService(IUMAlertRepository iumAlertRepository)
    {
        this.iumAlertRepository = iumAlertRepository;
    }

    int syncUsers = 0;

    public List<ProcessResult> doProcessingJob(Map<String, Serializable> parameters)
    {

        if (LOG.isDebugEnabled()) LOG.debug("IUMDailyEventJob Process #[" + SDF.format(new Date()) + "] ");

        List<ProcessResult> processResultList = new ArrayList<>();


        // -1 means that no daily_event_from parameter was supplied.
        int dailyEventFrom = -1;
        if (parameters.get("daily_event_from") != null) {
            // The value must be a String holding an integer; otherwise ClassCastException or
            // NumberFormatException leaves this method, since nothing here catches it.
            dailyEventFrom = Integer.parseInt((String) parameters.get("daily_event_from"));
        }

        String sourceGroups = DAO.getIUMGroupsDisabled();

        if (LOG.isDebugEnabled()) LOG.debug("IUMDailyEventJob for groups = {} dailyEventFrom={}  at [ {} ] ", sourceGroups, dailyEventFrom, SDF.format(new Date()));


        // Both conditions must hold; a missing manager or an empty group setting skips only the
        // reports, and the licence check below still runs.
        if (iumDailyReportManager != null && !StringUtils.isEmpty(sourceGroups)) {

            iumDailyReportManager.generateDailyReportsExemption(dailyEventFrom);
            if (LOG.isDebugEnabled()) LOG.debug("IUMDailyEventJob for groups = {}  done at [ {} ] ", sourceGroups, SDF.format(new Date()));

            // Only the source groups are recorded; this result carries no second group list.
            processResultList.add(new ProcessResult("DailyEventJob", sourceGroups, null));
        } else {
            if (LOG.isDebugEnabled()) LOG.debug("IUMDailyEventJob iumDailyReportManager is NULL ?");
        }

        // raise the licence alert when the licence expires within 30 days or has already expired
        Date currentDate = new Date();
        // A null licence or a null due date skips the expiry check entirely.
        LicenseData licenseData = ConditionEvaluatorIUMImpl.getSideLicense();
        if (licenseData != null && licenseData.getDueDate() != null) {
            // Positive while the due date is still ahead, negative once it has passed.
            long diffInMillies = licenseData.getDueDate().getTime() - currentDate.getTime();
            // The conversion truncates toward zero: 29.9 days gives 29, and a due date passed
            // under a day ago gives 0.
            long diff = TimeUnit.DAYS.convert(diffInMillies, TimeUnit.MILLISECONDS);

            // Raises the alert with the signed day count, e.g. 10 days left passes 10, while 30 or
            // more days raise nothing.
            if (diff >= 0 && diff < 30) {
                helperTrialProcessing.markLicenseExpireError(AlertType.ALERT_LICENSE_EXPIRE, diff);
            }
            // Once overdue the same alert is raised with a negative count, e.g. 3 days past due
            // passes -3.
            if (diff < 0) {
                helperTrialProcessing.markLicenseExpireError(AlertType.ALERT_LICENSE_EXPIRE, diff);
            }
        }

        if (LOG.isInfoEnabled()) LOG.info("IUMDailyEventJob Processed #[" + SDF.format(new Date()) + "]");
        return processResultList;
    }

}
