package de.landevex.apps.bitbucket.ium.job;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import de.landevex.apps.bitbucket.ium.repository.JobResultRepository;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Starts and stops the scheduled IUMSyncJob (settings from JobDataUtils.createIUMSyncJobData).
 */
@ExportAsService({JobSyncService.class})
@Component("JobSyncService")
public class JobSyncService {
    private static final Logger LOG = LoggerFactory.getLogger(JobSyncService.class);

    private final MonitorJobRunner monitorJobRunner;
    private final JobResultRepository jobResultRepository;

    @Inject
    public JobSyncService(MonitorJobRunner monitorJobRunner, JobResultRepository jobResultRepository) {
        this.monitorJobRunner = monitorJobRunner;
        this.jobResultRepository = jobResultRepository;
    }

    public boolean start() {
        try {
            monitorJobRunner.doUnSchedule(IUMSyncJob.class);
            monitorJobRunner.doSchedule(JobDataUtils.createIUMSyncJobData(), IUMSyncJob.getInstance());
            return true;
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return false;
        }
    }

    public boolean stop() {
        try {
            monitorJobRunner.doUnSchedule(IUMSyncJob.class);
            return true;
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return false;
        }
    }

    public boolean isWorking() {
        return monitorJobRunner.isWorking(IUMSyncJob.class);
    }
}
