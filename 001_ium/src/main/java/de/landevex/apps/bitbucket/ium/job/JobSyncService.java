/*
 * Binds the shared start/stop logic to the sync job. Each start reads the sync interval, start
 * hour and source and target groups anew through JobDataUtils.createIUMSyncJobData.
 */
package de.landevex.apps.bitbucket.ium.job;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Starts and stops the scheduled IUMSyncJob (settings from JobDataUtils.createIUMSyncJobData).
 */
@ExportAsService({JobSyncService.class})
@Component("JobSyncService")
public class JobSyncService extends ScheduledJobService {
    @Inject
    public JobSyncService(MonitorJobRunner monitorJobRunner) {
        super(monitorJobRunner, IUMSyncJob.class, JobDataUtils::createIUMSyncJobData, IUMSyncJob::getInstance);
    }
}
