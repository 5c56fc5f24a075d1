/*
 * Binds the shared start/stop logic to the access job. Each start unschedules it, then schedules
 * it again with a one-minute interval from hour 0, using the instance from
 * IUMAccessJob.getInstance.
 */
package de.landevex.apps.bitbucket.ium.job;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Starts and stops the scheduled IUMAccessJob (settings from JobDataUtils.createIUMAccessJobData).
 */
@ExportAsService({JobAccessService.class})
@Component("JobAccessService")
public class JobAccessService extends ScheduledJobService {
    @Inject
    public JobAccessService(MonitorJobRunner monitorJobRunner) {
        super(monitorJobRunner, IUMAccessJob.class, JobDataUtils::createIUMAccessJobData, IUMAccessJob::getInstance);
    }
}
