/*
 * Schedules and unschedules IUMAccessJob through the MonitorJobRunner, with the timing taken from
 * JobDataUtils.createIUMAccessJobData; failures are logged and returned as false rather than
 * thrown.
 */
package de.landevex.apps.confluence.ium.job;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Starts and stops the AccessJob, which takes back the temporary group access queued in
 * LandevexAccessMap.
 */
@ExportAsService(JobAccessService.class)
@Component("JobAccessService")
public class JobAccessService {
    private static final Logger LOG = LoggerFactory.getLogger(JobAccessService.class);

    private final MonitorJobRunner monitorJobRunner;

    @Inject
    public JobAccessService(final MonitorJobRunner monitorJobRunner) {
        this.monitorJobRunner = monitorJobRunner;
    }

    public boolean start() {
        try {
            // Dropping the job first means a repeated start replaces the old schedule with one
            // built from the current settings instead of keeping the earlier one.
            monitorJobRunner.doUnSchedule(IUMAccessJob.class);
            monitorJobRunner.doSchedule(JobDataUtils.createIUMAccessJobData(), IUMAccessJob.getInstance());
            return true;
        } catch (Exception e) {
            LOG.error("Exception" + e.getMessage(), e);
            return false;
        }
    }

    public boolean stop() {
        try {
            monitorJobRunner.doUnSchedule(IUMAccessJob.class);
            return true;
        } catch (Exception e) {
            LOG.error("Exception" + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Only asks the runner; this service keeps no state of its own beyond the runner reference.
     */
    public boolean isWorking() {
        return monitorJobRunner.isWorking(IUMAccessJob.class);
    }
}
