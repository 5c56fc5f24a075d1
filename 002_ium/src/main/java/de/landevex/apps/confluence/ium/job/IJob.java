/*
 * Contract for the scheduled jobs: doProcessingJob runs one pass with a parameter map and returns
 * what it did as ProcessResult entries. Every job must accept the four core services. The
 * remaining injectService overloads default to doing nothing, so a job overrides only the ones it
 * needs, and a caller can pass every service to any job without checking its type.
 */
package de.landevex.apps.confluence.ium.job;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.user.DisabledUserManager;

import de.landevex.apps.confluence.ium.job.access.LandevexAccessMap;
import de.landevex.apps.confluence.ium.notif.IUMDailyReportManager;
import de.landevex.apps.confluence.ium.repository.IUMAlertRepository;
import de.landevex.apps.confluence.ium.repository.JobResultRepository;
import de.landevex.apps.confluence.ium.servlet.filter.HelperTrialProcessing;
import de.landevex.apps.confluence.ium.util.IUMHelperCacheService;
import de.landevex.apps.confluence.ium.util.IUMHelperService;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface IJob {

    /**
     * Keys and value types are defined by each job; the jobs here read keys such as
     * inactivity_interval and daily_event_from.
     */
    List<ProcessResult> doProcessingJob(Map<String, Serializable> parameters);

    void injectService(HelperTrialProcessing helperTrialProcessing, IUMHelperService helperService, IUMHelperCacheService iumHelperCacheService, JobResultRepository jobResultRepository) ;

    default void injectService(DisabledUserManager disabledUserManager)
    {

    }

    default void injectService(LicenseService licenseService)
    {

    }
    default void injectService(LandevexAccessMap landevexAccessMap)
    {

    }

    default void injectService(IUMDailyReportManager iumDailyReportManager)
    {

    }

    default void injectService(IUMAlertRepository alertRepository)
    {

    }

}
